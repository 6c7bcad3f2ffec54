/*
 * Parcelable factory for Apdu. createFromParcel passes to the Apdu(Parcel) constructor, and
 * newArray builds a plain array of the given size.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class ApduCreator implements Parcelable.Creator<Apdu> {
    public Apdu createApdu(Parcel p) {
        return new Apdu(p);
    }

    public Apdu[] newApduArray(int size) {
        return new Apdu[size];
    }

    public Apdu createFromParcel(Parcel p) {
        return createApdu(p);
    }

    public Apdu[] newArray(int size) {
        return newApduArray(size);
    }
}
