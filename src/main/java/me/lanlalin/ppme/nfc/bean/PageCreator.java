/*
 * Parcelable creator that rebuilds each Page through Page's Parcel constructor and allocates Page
 * arrays of the requested size.
 */
package me.lanlalin.ppme.nfc.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class PageCreator implements Parcelable.Creator<Page>
{
	@Override
	public Page createFromParcel(Parcel in)
	{
		return new Page(in);
	}
	
	@Override
	public Page[] newArray(int size)
	{
		return new Page[size];
	}
}
