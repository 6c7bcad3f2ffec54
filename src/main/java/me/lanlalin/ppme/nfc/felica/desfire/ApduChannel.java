/*
 * Builds native command frames and sends them over one IsoDep connection. Each public call turns
 * its arguments into bytes with command() and goes through exchange(), which follows additional
 * frames and joins their data into one ApduResponse. Every frame ends in transceive(), the only
 * place that talks to the tag and writes the log. The channel remembers the last selected
 * application so that resetSession can select it again, and attachLog covers only the exchanges
 * after it.
 */
package me.lanlalin.ppme.nfc.felica.desfire;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Apdu;
import me.lanlalin.ppme.nfc.bean.CardData;
import me.lanlalin.ppme.util.BytesUtils;

/**
 * DESFire native commands wrapped in ISO 7816 (CLA 90, INS the native command) over an IsoDep tag;
 * each exchange is logged when a CardData is attached.
 */
public final class ApduChannel {
    static final int STATUS_MORE = 0x91AF;

    private final IsoDep isoDep;
    private CardData log;
    /**
     * The application last passed to select, which resetSession sends again. It is always three
     * bytes long.
     */
    private byte[] aid = new byte[3];

    public ApduChannel(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /**
     * Logs every following exchange into the current group of the given CardData.
     */
    public void attachLog(CardData log) {
        this.log = log;
    }

    /**
     * Selects the PICC level, application 00 00 00.
     */
    public ApduResponse selectMasterFile() throws IOException {
        return select(new byte[3]);
    }

    /**
     * ISO 7816 SELECT FILE by its two-byte file identifier, with no answer data.
     */
    public ApduResponse selectFile(int fid) throws IOException {
        // A hand-built ISO frame: CLA 00, INS A4, P1 00, P2 0C, Lc 2, then the identifier high
        // byte first, so 0x3F00 gives 3F 00. It has no Le and goes around exchange, so additional
        // frames are not followed.
        return new ApduResponse(transceive(String.format("selectFile(0x%04X)", fid),
                new byte[] { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, (byte) (fid >> 8), (byte) fid }));
    }

    /**
     * GetApplicationIDs: three bytes for each application.
     */
    public ApduResponse getApplicationIds() throws IOException {
        return exchange("getApplicationIds()", 0x6A);
    }

    /**
     * SelectApplication; resetSession selects it again.
     */
    public ApduResponse select(byte[] aid) throws IOException {
        // Stored before the exchange, so resetSession repeats this application even when this
        // select fails.
        this.aid = aid;
        return exchange("select(" + BytesUtils.bytesToHex(aid) + ")", 0x5A, aid);
    }

    /**
     * The first step of Authenticate with key 0: the card's challenge.
     */
    public ChallengeResponse getChallenge() throws IOException {
        // Goes through transceive rather than exchange, so the 91 AF answer comes back as it is
        // instead of being followed by AdditionalFrame. The single data byte is key number 0.
        return new ChallengeResponse(transceive("getChallenge()", command(0x0A, (byte) 0x00)));
    }

    /**
     * Selects the current application again, which drops an unfinished authentication.
     */
    public ApduResponse resetSession() throws IOException {
        return select(aid);
    }

    /**
     * GetFileSettings: byte 0 is the file type (0 standard, 1 backup, 2 value, 3 linear record,
     * 4 cyclic record).
     */
    public ApduResponse readFile(int file) throws IOException {
        return exchange(String.format("readFile(0x%02X)", file & 0xFF), 0xF5, (byte) file);
    }

    /**
     * ReadData of a data file: length bytes from offset (0 reads to the end).
     */
    public ApduResponse readRecord(int file, int offset, int length) throws IOException {
        // Offset and length go as three bytes each, least significant first. Offset 0x120 with
        // length 16 gives 20 01 00 10 00 00 after the file byte.
        return exchange(String.format("readRecord(0x%02X, %d, %d)", file & 0xFF, offset, length), 0xBD,
                (byte) file, (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16),
                (byte) length, (byte) (length >> 8), (byte) (length >> 16));
    }

    /**
     * GetValue of a value file.
     */
    public ApduResponse dumpRecord(int file) throws IOException {
        return exchange(String.format("dumpRecord(0x%02X)", file & 0xFF), 0x6C, (byte) file);
    }

    /**
     * ReadRecords of a record file: count records from offset, the newest record being 0 (count 0
     * reads them all).
     */
    public ApduResponse readValue(int file, int offset, int count) throws IOException {
        // Same byte layout as readRecord, with a record count in place of a byte length.
        return exchange(String.format("readValue(0x%02X, %d, %d)", file & 0xFF, offset, count), 0xBB,
                (byte) file, (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16),
                (byte) count, (byte) (count >> 8), (byte) (count >> 16));
    }

    private static byte[] command(int ins, byte... data) {
        // Without data the frame is CLA INS P1 P2 Le, 5 bytes. With data it is CLA INS P1 P2 Lc
        // data Le, 6 bytes more than the data, with P1 and P2 left 00. For example, select with
        // three aid bytes a1 a2 a3 gives 90 5A 00 00 03 a1 a2 a3 00.
        byte[] cmd = new byte[data.length > 0 ? data.length + 6 : 5];
        cmd[0] = (byte) 0x90;
        cmd[1] = (byte) ins;
        if (data.length > 0) {
            // Lc is a single byte; the callers here pass at most seven data bytes.
            cmd[4] = (byte) data.length;
            System.arraycopy(data, 0, cmd, 5, data.length);
        }
        // the last byte is Le 00
        return cmd;
    }

    /**
     * Sends the command, then AdditionalFrame (AF) while the card answers 91 AF, and joins the data.
     */
    private ApduResponse exchange(String text, int ins, byte... data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ApduResponse frame = new ApduResponse(transceive(text, command(ins, data)));
        // Each AdditionalFrame is the bare frame 90 AF 00 00 00. The loop stops at the first
        // status other than 91 AF, whether that status is success or error.
        while (frame.status == STATUS_MORE) {
            out.write(frame.data, 0, frame.data.length);
            frame = new ApduResponse(transceive(text, command(0xAF)));
        }
        out.write(frame.data, 0, frame.data.length);
        // The joined data carries only the last frame's status, so isOk judges the final frame.
        return new ApduResponse(out.toByteArray(), frame.status);
    }

    private byte[] transceive(String text, byte[] cmd) throws IOException {
        // Every frame, each AdditionalFrame included, passes here and is logged under the caller's
        // text. An IOException from the tag propagates before anything is logged.
        byte[] rsp = isoDep.transceive(cmd);
        if (log != null) {
            Apdu apdu = new Apdu(text);
            apdu.command = cmd;
            apdu.payload = rsp;
            log.addApdu(apdu);
        }
        return rsp;
    }
}
