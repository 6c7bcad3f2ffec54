/*
 * Key profile for city code 1500: keyMap expects DEFAULT as both key A and key B in sectors 8 to
 * 15, and no other sector is checked.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import me.lanlalin.ppme.nfc.bean.CardEnums;

/**
 * City card 1500: MAD key A in sector 0, DEFAULT keys in sectors 8 to 15.
 */
public class Variant1500 extends KeyProfile {
    public Variant1500() {
        appCode = "1500";
        keyMap = new PseSlotMap(this);
        for (int i = 8; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.DEFAULT, CardEnums.KeyType.DEFAULT));
        }
    }
}
