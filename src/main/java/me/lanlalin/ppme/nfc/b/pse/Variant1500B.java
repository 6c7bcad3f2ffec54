/*
 * Second key profile for city code 1500: sector 0 must open with MADA as key A and MADB as key B,
 * and sectors 8 to 15 with DEFAULT for both keys.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import me.lanlalin.ppme.nfc.bean.CardEnums;

/**
 * City card 1500, second form: MAD keys A and B in sector 0, DEFAULT keys in sectors 8 to 15.
 */
public class Variant1500B extends KeyProfile {
    public Variant1500B() {
        appCode = "1500";
        keyMap = new PseSlotMap(this);
        keyMap.put(0, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.MADA, CardEnums.KeyType.MADB));
        for (int i = 8; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.DEFAULT, CardEnums.KeyType.DEFAULT));
        }
    }
}
