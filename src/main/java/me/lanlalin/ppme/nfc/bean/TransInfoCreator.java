/*
 * Parcelable factory for TransInfo. createFromParcel goes through readTransInfo to
 * TransInfo(Parcel), and newArray builds an array of the given size.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class TransInfoCreator implements Parcelable.Creator<TransInfo> {
    public TransInfo readTransInfo(Parcel p) {
        return new TransInfo(p);
    }

    public TransInfo[] newTransInfoArray(int size) {
        return new TransInfo[size];
    }

    public TransInfo createFromParcel(Parcel p) {
        return readTransInfo(p);
    }

    public TransInfo[] newArray(int size) {
        return newTransInfoArray(size);
    }
}
