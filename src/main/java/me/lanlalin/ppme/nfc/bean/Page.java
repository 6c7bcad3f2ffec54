/*
 * Carries a page number and its bytes through a Parcel. The Parcel constructor reads the index and
 * then the data, in the same order that writeToParcel writes them.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One numbered page of data, parceled like Block.
 */
public final class Page implements Parcelable
{
	int index;
	byte[] data;

	public Page(Parcel p)
	{
		index = p.readInt();
		data = p.createByteArray();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(index);
		dest.writeByteArray(data);
	}

	public static final Parcelable.Creator<Page> CREATOR = new PageCreator();
}
