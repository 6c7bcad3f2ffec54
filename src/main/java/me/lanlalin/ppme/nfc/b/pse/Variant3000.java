/*
 * Key profile for city code 3000: keyMap expects DEFAULT as both key A and key B in sectors 11 to
 * 15, and no other sector is checked.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import me.lanlalin.ppme.nfc.bean.CardEnums;

/**
 * City card 3000: MAD key A in sector 0, DEFAULT keys in sectors 11 to 15.
 */
public class Variant3000 extends KeyProfile {
    public Variant3000() {
        appCode = "3000";
        keyMap = new PseSlotMap(this);
        for (int i = 11; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.DEFAULT, CardEnums.KeyType.DEFAULT));
        }
    }
}
