/*
 * Key profile for city code 6100: keyMap expects DEFAULT as both key A and key B in sectors 6 to
 * 15, and no other sector is checked.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import me.lanlalin.ppme.nfc.bean.CardEnums;

/**
 * City card 6100: MAD key A in sector 0, DEFAULT keys in sectors 6 to 15.
 */
public class Variant6100 extends KeyProfile {
    public Variant6100() {
        appCode = "6100";
        keyMap = new PseSlotMap(this);
        for (int i = 6; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.DEFAULT, CardEnums.KeyType.DEFAULT));
        }
    }
}
