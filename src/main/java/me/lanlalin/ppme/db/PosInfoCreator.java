/*
 * Rebuilds PosInfo objects from a Parcel through PosInfo(Parcel) and allocates typed PosInfo
 * arrays.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.os.Parcelable;

final class PosInfoCreator implements Parcelable.Creator<PosInfo> {
	@Override
	public PosInfo createFromParcel(Parcel source) {
		return new PosInfo(source);
	}

	@Override
	public PosInfo[] newArray(int size) {
		return new PosInfo[size];
	}
}
