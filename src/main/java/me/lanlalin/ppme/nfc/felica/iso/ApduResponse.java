/*
 * Wraps one raw answer and gives its data part and its success, with the status word always taken
 * from the last two bytes.
 */
package me.lanlalin.ppme.nfc.felica.iso;

import java.util.Arrays;

import me.lanlalin.ppme.util.BytesUtils;

/**
 * An ISO 7816 response: data followed by the two status bytes SW1 SW2.
 */
public final class ApduResponse {
    private final byte[] raw;

    public ApduResponse(byte[] raw) {
        // A null answer becomes empty, so size is 0 and isSuccess is false.
        this.raw = raw == null ? new byte[0] : raw;
    }

    /**
     * True for status word 90 00.
     */
    public boolean isSuccess() {
        int n = raw.length;
        return n >= 2 && raw[n - 2] == (byte) 0x90 && raw[n - 1] == 0x00;
    }

    /**
     * Length of the data, without the status word.
     */
    public int size() {
        return Math.max(raw.length - 2, 0);
    }

    /**
     * The data, without the status word.
     */
    public byte[] getBytes() {
        // Raw 01 02 90 00 gives size 2 and bytes 01 02. A one-byte raw gives size 0 and an empty
        // copy.
        return Arrays.copyOf(raw, size());
    }

    /**
     * Hex of the whole response, status word last.
     */
    @Override
    public String toString() {
        return BytesUtils.bytesToHex(raw);
    }
}
