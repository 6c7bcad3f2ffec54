/*
 * Key profile labelled FAMICARD: keyMap expects BLANK as both key A and key B in each of sectors 0
 * through 15.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import me.lanlalin.ppme.nfc.bean.CardEnums;

/**
 * FamiCard key profile: BLANK keys A and B in every sector.
 */
public class FamiCardApp extends KeyProfile {
    public FamiCardApp() {
        appType = CardEnums.AppType.FAMICARD;
        keyMap = new PseSlotMap(this);
        for (int i = 0; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.BLANK, CardEnums.KeyType.BLANK));
        }
    }
}
