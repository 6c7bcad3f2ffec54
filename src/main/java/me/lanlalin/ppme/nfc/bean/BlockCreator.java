/*
 * Parcelable factory for Block. createFromParcel passes to Block(Parcel), and newArray builds a
 * Block array of the given size.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class BlockCreator implements Parcelable.Creator<Block> {
    public Block createBlock(Parcel p) {
        return new Block(p);
    }

    public Block[] newBlockArray(int size) {
        return new Block[size];
    }

    public Block createFromParcel(Parcel p) {
        return createBlock(p);
    }

    public Block[] newArray(int size) {
        return newBlockArray(size);
    }
}
