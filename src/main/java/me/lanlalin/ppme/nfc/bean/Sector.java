/*
 * Models one sector of a block-based card: its index, its first block number, the key used to read
 * it, and the Blocks read. Blocks are keyed by absolute block index. Relative lookups add
 * firstBlock to the offset, and the whole sector, blocks included, is parcelled in a fixed field
 * order.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import me.lanlalin.ppme.util.BytesUtils;

public final class Sector implements Parcelable {
    private int index;
    private int firstBlock;
    private byte[] keyA;
    private byte[] keyB;

    public final SparseArray<Object> blocks;

    public Sector(int index) {
        this.index = index;
        this.blocks = new SparseArray<Object>();
    }

    /**
     * Sets exactly one of the two keys; the other stays null.
     */
    public Sector(int index, int keyType, int firstBlock, byte[] key) {
        this(index);

        this.firstBlock = firstBlock;
        // key type 0 is key A, anything else key B
        if (keyType == 0) {
            this.keyA = key;
        } else {
            this.keyB = key;
        }
    }

    public int getIndex() {
        return index;
    }

    public String getKeyAHex() {
        return BytesUtils.bytesToHex(keyA);
    }

    public String getKeyBHex() {
        return BytesUtils.bytesToHex(keyB);
    }

    public Block getRelativeBlock(int relativeBlockIndex) {
        // With firstBlock 8, relative index 2 looks up key 10; a missing block gives null.
        return (Block) this.blocks.get(this.firstBlock + relativeBlockIndex);
    }

    public Block getBlock(int block) {
        return (Block) this.blocks.get(block);
    }

    public int getBlockCount() {
        return blocks.size();
    }

    public void putBlock(Block block) {
        // A block whose index is already present replaces the earlier one.
        blocks.put(block.index, block);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeInt(this.firstBlock);
        dest.writeByteArray(this.keyA);
        dest.writeByteArray(this.keyB);
        dest.writeSparseArray(this.blocks);
    }

    /**
     * Here index and firstBlock default to 0, and both keys are null.
     */
    public Sector() {
        this.blocks = new SparseArray<Object>();
    }

    public Sector(Parcel p) {
        this.index = p.readInt();
        this.firstBlock = p.readInt();
        this.keyA = p.createByteArray();
        this.keyB = p.createByteArray();
        // The order index, firstBlock, keyA, keyB, blocks matches writeToParcel; a null array
        // becomes an empty one.
        SparseArray<Object> array = p.readSparseArray(getClass().getClassLoader());
        this.blocks = array == null ? new SparseArray<Object>() : array;
    }

    public static final Parcelable.Creator<Sector> CREATOR = new SectorCreator();
}
