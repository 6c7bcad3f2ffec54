/*
 * Produces a diagnostic dump of an ISO 7816 card by attaching the channel's log to a CardData. For
 * the MF, the PSE and the default application it adds a group, tries the select, and on success
 * reads every short file through dumpFiles. The command results are never examined; what is kept
 * is whatever the attached log records.
 */
package me.lanlalin.ppme.nfc.b.regional;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardData;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.felica.iso.ApduChannel;
import me.lanlalin.ppme.util.BytesUtils;

/**
 * Dumps the ISO 7816 files of the MF, the PBOC PSE and the purse DF, one APDU group each.
 */
public final class Iso7816FileReader {
    private static final byte[] MF = new byte[] { 0x3F, 0x00 };
    /** "1PAY.SYS.DDF01" */
    private static final byte[] PSE = new byte[] { 0x31, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31 };

    /**
     * Null when the card selects none of them; otherwise the dump, also put under RAWDATA_ISODEP.
     */
    public static CardData read(IsoDep isoDep, Card card) throws IOException {
        final CardData data = new CardData();
        final ApduChannel channel = new ApduChannel(isoDep);
        channel.attachLog(data);
        boolean found = false;

        // Each group is added before its select, so the commands sent next fall under that group.
        data.addGroup("MF " + BytesUtils.bytesToHex(MF));
        if (channel.selectById(MF).isSuccess()) {
            found = true;
            dumpFiles(channel);
        }

        data.addGroup("PSE " + BytesUtils.bytesToHex(PSE));
        if (channel.selectByName(PSE).isSuccess()) {
            found = true;
            dumpFiles(channel);
        }

        data.addGroup("DF 1001");
        if (channel.selectDefaultApplication().isSuccess()) {
            found = true;
            dumpFiles(channel);
        }

        if (!found) {
            return null;
        }
        card.put(CardProperty.RAWDATA_ISODEP, data);
        return data;
    }

    /**
     * Every short file identifier (1 to 30) of the selected DF: as a binary file, then its records
     * up to the first refused.
     */
    private static void dumpFiles(ApduChannel channel) throws IOException {
        // Up to one binary read and 254 record reads for each of 30 files, so a single DF may cost
        // as many as 7650 commands.
        for (int sfi = 1; sfi <= 30; sfi++) {
            channel.readBinary(sfi);
            for (int i = 1; i <= 0xFE; i++) {
                if (!channel.readRecord(sfi, i).isSuccess()) {
                    break;
                }
            }
        }
    }
}
