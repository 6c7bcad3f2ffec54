/*
 * Key profile labelled LINGNANTONG: sector 0 must open with MADA as key A and MADB as key B, and
 * sectors 10 to 15 with DEFAULT for both keys; no other sector is checked.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import me.lanlalin.ppme.nfc.bean.CardEnums;

/**
 * Lingnan Tong key profile: MAD keys A and B in sector 0, DEFAULT keys in sectors 10 to 15.
 */
public class LingnanTongApp extends KeyProfile {
    public LingnanTongApp() {
        appType = CardEnums.AppType.LINGNANTONG;
        keyMap = new PseSlotMap(this);
        keyMap.put(0, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.MADA, CardEnums.KeyType.MADB));
        for (int i = 10; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.DEFAULT, CardEnums.KeyType.DEFAULT));
        }
    }
}
