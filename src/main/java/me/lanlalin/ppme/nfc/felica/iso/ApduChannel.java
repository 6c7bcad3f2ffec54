/*
 * Sends single ISO 7816 and PBOC commands over one IsoDep connection and wraps each answer in an
 * ApduResponse. SELECT frames come from command(); the others are built inline. Every call ends in
 * transceive(), the only place that talks to the tag and writes the log. No call follows further
 * frames or checks the status word, which callers test with isSuccess.
 */
package me.lanlalin.ppme.nfc.felica.iso;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Apdu;
import me.lanlalin.ppme.nfc.bean.CardData;
import me.lanlalin.ppme.util.BytesUtils;

/**
 * ISO 7816-4 and PBOC commands over an IsoDep tag; each exchange is logged when a CardData is attached.
 */
public final class ApduChannel {
    /** the PBOC electronic purse ADF */
    private static final byte[] DFI_EP = new byte[] { 0x10, 0x01 };

    private final IsoDep isoDep;
    private CardData log;

    public ApduChannel(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /**
     * Logs every following exchange into the current group of the given CardData.
     */
    public void attachLog(CardData log) {
        this.log = log;
    }

    public ApduResponse selectById(byte[] id) throws IOException {
        // P1 00 selects by file identifier; DFI_EP gives 00 A4 00 00 02 10 01 00.
        return transceive("selectById(" + BytesUtils.bytesToHex(id) + ")",
                command(0x00, 0xA4, 0x00, 0x00, id));
    }

    public ApduResponse selectByName(byte[] name) throws IOException {
        // P1 04 selects by DF name, with the whole name sent as data.
        return transceive("selectByName(" + BytesUtils.bytesToHex(name) + ")",
                command(0x00, 0xA4, 0x04, 0x00, name));
    }

    /**
     * Selects the electronic purse application (DF 1001) under the selected MF or PSE.
     */
    public ApduResponse selectDefaultApplication() throws IOException {
        return selectById(DFI_EP);
    }

    /**
     * READ BINARY of a whole file by its short file identifier.
     */
    public ApduResponse readBinary(int sfi) throws IOException {
        // With bit 8 of P1 set, the low five bits carry the short file identifier and P2 is offset
        // 0. Le 00 asks for up to 256 bytes. For example, sfi 0x15 gives P1 0x95.
        return transceive(String.format("readBinary(0x%02X)", sfi),
                new byte[] { 0x00, (byte) 0xB0, (byte) (0x80 | sfi), 0x00, 0x00 });
    }

    /**
     * READ RECORD: record number index (from 1) of the file with the short file identifier sfi.
     */
    public ApduResponse readRecord(int sfi, int index) throws IOException {
        // P2 is sfi shifted left three with 100 in its low bits, which makes P1 a record number.
        // For example, sfi 0x18 with record 2 gives P1 02 and P2 C4.
        return transceive(String.format("readRecord(0x%02X, %d)", sfi, index),
                new byte[] { 0x00, (byte) 0xB2, (byte) index, (byte) ((sfi << 3) | 0x04), 0x00 });
    }

    /**
     * The application serial: bytes 10 to 19 of the public information file (SFI 0x15).
     */
    public ApduResponse readCardId() throws IOException {
        // P1 0x95 addresses SFI 0x15 as in readBinary, P2 0x0A starts at offset 10, and Le 0x0A
        // takes ten bytes.
        return transceive("readCardId()", new byte[] { 0x00, (byte) 0xB0, (byte) 0x95, 0x0A, 0x0A });
    }

    /**
     * PBOC GET BALANCE of the electronic purse (isEp) or of the electronic deposit.
     */
    public ApduResponse getBalance(boolean isEp) throws IOException {
        // P2 02 asks for the purse and 01 for the deposit. Le 4 expects a four-byte balance.
        return transceive("getBalance(" + isEp + ")",
                new byte[] { (byte) 0x80, 0x5C, 0x00, (byte) (isEp ? 0x02 : 0x01), 0x04 });
    }

    /**
     * CEPAS purse log entry i (from 0), 16 bytes.
     */
    public ApduResponse readLog(int i) throws IOException {
        // i goes as the one data byte after Lc 01, so only its low byte is sent and 256 reads as
        // 0. Le 0x10 asks for 16 bytes.
        return transceive("readLog(" + i + ")",
                new byte[] { (byte) 0x90, 0x32, 0x03, 0x00, 0x01, (byte) i, 0x10 });
    }

    /**
     * Sends a whole ISO 7816 command as it is.
     */
    public ApduResponse sendApdu(byte[] apdu) throws IOException {
        return transceive("sendApdu()", apdu);
    }

    /**
     * Sends a whole command of the card's own command set (CLA 0x90) as it is.
     */
    public ApduResponse sendNativeCommand(byte[] command) throws IOException {
        return transceive("sendNativeCommand()", command);
    }

    private static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
        // Length is data plus 6: the four header bytes, Lc, the data and a closing Le. Two data
        // bytes give 8.
        byte[] cmd = new byte[data.length + 6];
        cmd[0] = (byte) cla;
        cmd[1] = (byte) ins;
        cmd[2] = (byte) p1;
        cmd[3] = (byte) p2;
        cmd[4] = (byte) data.length;
        System.arraycopy(data, 0, cmd, 5, data.length);
        // Le 00: the card returns its whole FCI
        cmd[cmd.length - 1] = 0x00;
        return cmd;
    }

    private ApduResponse transceive(String text, byte[] cmd) throws IOException {
        // An IOException from the tag propagates and nothing is logged. Otherwise the raw answer,
        // status word included, is logged and returned wrapped.
        byte[] rsp = isoDep.transceive(cmd);
        if (log != null) {
            Apdu apdu = new Apdu(text);
            apdu.command = cmd;
            apdu.payload = rsp;
            log.addApdu(apdu);
        }
        return new ApduResponse(rsp);
    }
}
