/*
 * Base class for records kept in step with a sync: a version counter and a timestamp, which
 * subclasses write to a Parcel first and read back first.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Syncable implements Parcelable {

    /** 同步版本号计数 */
    int syncVersion;

    /** 修改/创建时间 */
    long timestamp;

    public int incrementSyncVersion() {
        return ++syncVersion;
    }

    public boolean isNeverSynced() {
        // Both the default 0 and the -1 set by resetSyncVersion count as never synced. One
        // increment from 0 reaches 1, but from -1 it only reaches 0.
        return syncVersion <= 0;
    }

    public void resetSyncVersion() {
        this.syncVersion = -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(syncVersion);
        dest.writeLong(timestamp);
    }

    public Syncable() {

    }

    public Syncable(Parcel source) {
        syncVersion = source.readInt();
        timestamp = source.readLong();
    }

}
