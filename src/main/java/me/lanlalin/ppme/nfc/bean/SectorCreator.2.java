package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class SectorCreator implements Parcelable.Creator<Sector>
{
    public Sector createFromParcel(Parcel in)
    {
        return new Sector(in);
    }

    public Sector[] newArray(int size)
    {
        return new Sector[size];
    }
}
