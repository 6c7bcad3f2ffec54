/*
 * Keeps a MifareClassic connection together with keys recorded per sector, so blocks can be read
 * later without searching for keys again. Keys are filed by sector number in one map for key A and
 * one for key B. readBlock picks a key and authenticates before every read. attach swaps the
 * connection, while the uid and the keys stay as they were first set.
 */
package me.lanlalin.ppme.nfc.felica.mifare;

import android.nfc.tech.MifareClassic;
import android.util.SparseArray;

import java.io.IOException;

import me.lanlalin.ppme.nfc.bean.Block;

/**
 * A MIFARE Classic tag with the sector keys found for it, which later block reads authenticate with.
 */
public final class MifareSession {
    private MifareClassic classic;
    private final byte[] uid;
    private final SparseArray<byte[]> keysA = new SparseArray<byte[]>();
    private final SparseArray<byte[]> keysB = new SparseArray<byte[]>();

    public MifareSession(MifareClassic classic) {
        this.classic = classic;
        this.uid = classic.getTag().getId();
    }

    public MifareClassic getClassic() {
        return classic;
    }

    public byte[] getUid() {
        return uid;
    }

    /**
     * Goes on with a new connection to the same tag, keeping the recorded keys.
     */
    public void attach(MifareClassic classic) {
        this.classic = classic;
    }

    /**
     * keyType 0 is key A, 1 key B.
     */
    public void recordKey(int sector, byte[] key, int keyType) {
        (keyType == 0 ? keysA : keysB).put(sector, key);
    }

    /**
     * The recorded key, or null.
     */
    public byte[] getKey(int sector, int keyType) {
        // Any keyType other than 0 reads key B, just as recordKey files it.
        return (keyType == 0 ? keysA : keysB).get(sector);
    }

    /**
     * Authenticates the block's sector with its recorded key A, else key B, and reads the block. A
     * block that cannot be read comes back not ok, with no data.
     */
    public Block readBlock(int index) throws IOException {
        int sector = classic.blockToSector(index);
        byte[] keyA = keysA.get(sector);
        byte[] keyB = keysB.get(sector);
        // Key B is tried only when the sector has no key A recorded. With key A on file, a refused
        // A gives false and B is not tried. An IOException from authentication is not caught here.
        boolean auth = keyA != null ? classic.authenticateSectorWithKeyA(sector, keyA)
                : keyB != null && classic.authenticateSectorWithKeyB(sector, keyB);
        if (auth) {
            try {
                return new Block(index, classic.readBlock(index), true);
            } catch (IOException ignored) {
                // the access conditions refuse this block
            }
        }
        // Also the answer when no key is recorded, for example block 9, which is sector 2 on a 1K
        // card, when sector 2 has no key.
        return new Block(index, null, false);
    }
}
