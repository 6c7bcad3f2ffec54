/*
 * Parcelable factory for CardInfo: it rebuilds an instance through CardInfo's Parcel constructor
 * and allocates arrays whose slots start null.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.os.Parcelable;

final class CardInfoCreator implements Parcelable.Creator<CardInfo> {
	@Override
	public CardInfo createFromParcel(Parcel source) {
		return new CardInfo(source);
	}

	@Override
	public CardInfo[] newArray(int size) {
		return new CardInfo[size];
	}
}
