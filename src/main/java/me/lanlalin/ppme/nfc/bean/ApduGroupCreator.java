/*
 * Parcelable factory for ApduGroup. createFromParcel goes through ApduGroup(Parcel), which also
 * restores the parent links of the new group's children.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class ApduGroupCreator implements Parcelable.Creator<ApduGroup> {
    public ApduGroup createApduGroup(Parcel p) {
        return new ApduGroup(p);
    }

    public ApduGroup[] newApduGroupArray(int size) {
        return new ApduGroup[size];
    }

    public ApduGroup createFromParcel(Parcel p) {
        return createApduGroup(p);
    }

    public ApduGroup[] newArray(int size) {
        return newApduGroupArray(size);
    }
}
