/*
 * Key profile for city code 1000: keyMap expects DEFAULT as both key A and key B in sectors 5 to
 * 15, and no other sector is checked.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import me.lanlalin.ppme.nfc.bean.CardEnums;

/**
 * City card 1000: MAD key A in sector 0, DEFAULT keys in sectors 5 to 15.
 */
public class Variant1000 extends KeyProfile {
    public Variant1000() {
        appCode = "1000";
        keyMap = new PseSlotMap(this);
        for (int i = 5; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.DEFAULT, CardEnums.KeyType.DEFAULT));
        }
    }
}
