/*
 * Sets up a key profile with its app code and a slot map, where slot 0 comes from PseSlotMap and
 * slots 9 to 15 get DEFAULT key pairs, and validates a MifareSession against it.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;

import java.io.IOException;
import java.util.Arrays;

import me.lanlalin.ppme.nfc.bean.CardEnums;
import me.lanlalin.ppme.nfc.felica.mifare.MifareSession;

public class PpseSelector extends KeyProfile {
    private static final byte[] EXPECTED_STATUS = new byte[]
            {0x00, 0x01, 0x10, 0x03, 0x03, 0x03, 0x06,
                    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    public PpseSelector() {
        appCode = "5190";
        keyMap = new PseSlotMap(this);
        for (int i = 9; i <= 15; i++) {
            keyMap.put(i, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.DEFAULT, CardEnums.KeyType.DEFAULT));
        }
    }

    @Override
    public boolean isValid(MifareSession session) throws IOException {
        // The && chain stops early, so blocks 1 and 2 are read only after checkKeys succeeds, and
        // block 2 must equal keyAllZero.
        return checkKeys(session)
                && Arrays.equals(session.readBlock(1).getData(), EXPECTED_STATUS)
                && Arrays.equals(session.readBlock(2).getData(), keyAllZero);
    }
}
