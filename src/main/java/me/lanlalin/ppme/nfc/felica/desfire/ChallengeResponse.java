/*
 * Parses the first Authenticate frame like any other response but counts only 91 AF as success, so
 * even 91 00 fails here.
 */
package me.lanlalin.ppme.nfc.felica.desfire;

/**
 * The first answer of Authenticate: the card's encrypted random number, with 91 AF (next frame expected).
 */
public final class ChallengeResponse extends ApduResponse {
    public ChallengeResponse(byte[] frame) {
        super(frame);
    }

    @Override
    public boolean isOk() {
        return status == ApduChannel.STATUS_MORE;
    }
}
