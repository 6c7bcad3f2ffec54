/*
 * Parcelable creator that rebuilds a DataItem by handing the Parcel to DataItem's Parcel
 * constructor and allocates DataItem arrays of the requested size.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class DataItemCreator implements Parcelable.Creator<DataItem>
{
    public DataItem createFromParcel(Parcel in)
    {
        return new DataItem(in);
    }

    public DataItem[] newArray(int size)
    {
        return new DataItem[size];
    }
}
