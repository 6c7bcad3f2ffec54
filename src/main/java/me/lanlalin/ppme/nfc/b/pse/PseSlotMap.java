/*
 * Maps slot numbers to pairs of key types for a KeyProfile; each instance starts with slot 0
 * holding MADA paired with null.
 */
package me.lanlalin.ppme.nfc.b.pse;

import android.util.Pair;
import android.util.SparseArray;

import me.lanlalin.ppme.nfc.bean.CardEnums;

class PseSlotMap extends SparseArray<Pair<CardEnums.KeyType, CardEnums.KeyType>> {
    final KeyProfile	owner;

    PseSlotMap(KeyProfile owner) {
        this.owner = owner;
        put(0, new Pair<CardEnums.KeyType, CardEnums.KeyType>(CardEnums.KeyType.MADA, null));
    }
}
