package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class TransInfoCreator implements Parcelable.Creator<TransInfo>
{
    public TransInfo createFromParcel(Parcel in)
    {
        return new TransInfo(in);
    }

    public TransInfo[] newArray(int size)
    {
        return new TransInfo[size];
    }
}
