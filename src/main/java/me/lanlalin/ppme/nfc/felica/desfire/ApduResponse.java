/*
 * Splits a native answer into its data and a 16-bit status word, and tells success for both native
 * and ISO status words.
 */
package me.lanlalin.ppme.nfc.felica.desfire;

import java.util.Arrays;

/**
 * A DESFire response: the data of all its frames and the final status word (91 00 is success).
 */
public class ApduResponse {
    protected final byte[] data;
    protected final int status;

    public ApduResponse(byte[] data, int status) {
        this.data = data;
        this.status = status;
    }

    /**
     * Splits a single frame into its data and the two status bytes at its end.
     */
    public ApduResponse(byte[] frame) {
        // For example, the frame 0A 0B 91 00 gives data 0A 0B and status 0x9100. A frame shorter
        // than two bytes gives empty data and status 0, which isOk rejects.
        this(Arrays.copyOf(frame, Math.max(frame.length - 2, 0)),
                frame.length < 2 ? 0 : ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF));
    }

    /**
     * True for 91 00 (native command) and 90 00 (ISO 7816 command).
     */
    public boolean isOk() {
        return status == 0x9100 || status == 0x9000;
    }

    public byte[] getData() {
        return data;
    }
}
