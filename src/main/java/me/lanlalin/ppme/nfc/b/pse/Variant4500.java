/*
 * Key profile for city code 4500: keyMap expects DEFAULT as both key A and key B in sectors 12 to
 * 15, and no other sector is checked.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import me.lanlalin.ppme.nfc.bean.CardEnums;

/**
 * City card 4500: MAD key A in sector 0, DEFAULT keys in sectors 12 to 15.
 */
public class Variant4500 extends KeyProfile {
    public Variant4500() {
        appCode = "4500";
        keyMap = new PseSlotMap(this);
        for (int i = 12; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.DEFAULT, CardEnums.KeyType.DEFAULT));
        }
    }
}
