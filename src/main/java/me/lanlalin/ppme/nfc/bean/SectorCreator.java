/*
 * Parcelable factory for Sector. createFromParcel goes through readSector to Sector(Parcel), and
 * newArray builds an array of the given size.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class SectorCreator implements Parcelable.Creator<Sector> {
    public Sector readSector(Parcel p) {
        return new Sector(p);
    }

    public Sector[] newSectorArray(int size) {
        return new Sector[size];
    }

    public Sector createFromParcel(Parcel p) {
        return readSector(p);
    }

    public Sector[] newArray(int size) {
        return newSectorArray(size);
    }
}
