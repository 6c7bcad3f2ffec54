/*
 * Holds one memory block read from a card: its absolute index, its raw bytes, and whether the read
 * succeeded. It supports Parcelable, and Sector stores Blocks keyed by that index.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

import me.lanlalin.ppme.util.BytesUtils;

public final class Block implements Parcelable {
    boolean ok = false;
    int index;
    byte[] data;

    public Block() {
    }

    public Block(int blockIndex, byte[] data, boolean ok) {
        this.index = blockIndex;
        this.data = data;
        this.ok = ok;
    }

    public Block(Parcel p) {
        index = p.readInt();
        // The flag is written as 1 or 0 and read back as true for any positive int. The field
        // order index, ok, data matches writeToParcel.
        ok = p.readInt() > 0;
        data = p.createByteArray();
    }

    public int getIndex() {
        return index;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return BytesUtils.bytesToHex(data);
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(ok ? 1 : 0);
        dest.writeByteArray(data);
    }

    public static final Parcelable.Creator<Block> CREATOR = new BlockCreator();
}
