/*
 * Dumps a whole MIFARE Classic tag into a CardData stored under RAWDATA_MIFAREC. It reuses keys a
 * key profile already recorded in the MifareSession, and searches the known key types only for
 * sectors that have none.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.nfc.tech.MifareClassic;

import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardData;
import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.bean.Sector;
import me.lanlalin.ppme.nfc.felica.mifare.MifareSession;

/**
 * Dumps every sector of a MIFARE Classic tag under RAWDATA_MIFAREC.
 */
public final class MifareRawReader {
    /**
     * A sector with no recorded key is tried with each known key type, key A first. Each sector
     * keeps the key its blocks were read with; the blocks of a sector with no key come out not ok.
     */
    public static void readMifareCard(MifareSession session, Card card) throws IOException {
        MifareClassic classic = session.getClassic();
        CardData data = new CardData();
        for (int i = 0; i < classic.getSectorCount(); i++) {
            // findKey runs only when neither key is recorded, so a sector opened earlier with just
            // key B keeps that key.
            if (session.getKey(i, 0) == null && session.getKey(i, 1) == null) {
                findKey(session, i);
            }
            // Key A is preferred; when findKey found nothing, keyType is 1 and the key passed on
            // is null.
            int keyType = session.getKey(i, 0) != null ? 0 : 1;
            int first = classic.sectorToBlock(i);
            Sector sector = new Sector(i, keyType, first, session.getKey(i, keyType));
            for (int j = 0; j < classic.getBlockCountInSector(i); j++) {
                sector.putBlock(session.readBlock(first + j));
            }
            data.putSector(i, sector);
        }
        card.put(CardEnums.CardProperty.RAWDATA_MIFAREC, data);
    }

    /**
     * Hidden key types (no key bytes) are not tried.
     */
    private static void findKey(MifareSession session, int sector) throws IOException {
        MifareClassic classic = session.getClassic();
        // Every KeyType is tried as key A, in declaration order, before any is tried as key B, and
        // the search stops at the first success, so a sector records at most one key here.
        for (CardEnums.KeyType type : CardEnums.KeyType.values()) {
            byte[] key = type.getKey();
            if (key.length > 0 && classic.authenticateSectorWithKeyA(sector, key)) {
                session.recordKey(sector, key, 0);
                return;
            }
        }
        for (CardEnums.KeyType type : CardEnums.KeyType.values()) {
            byte[] key = type.getKey();
            if (key.length > 0 && classic.authenticateSectorWithKeyB(sector, key)) {
                session.recordKey(sector, key, 1);
                return;
            }
        }
    }
}
