/*
 * Parcelable creator that rebuilds UpdateInfo objects through UpdateInfo's Parcel constructor and
 * allocates typed arrays for them.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.os.Parcelable;

final class UpdateInfoCreator implements Parcelable.Creator<UpdateInfo> {

	@Override
	public UpdateInfo createFromParcel(Parcel in) {
		return new UpdateInfo(in);
	}

	@Override
	public UpdateInfo[] newArray(int size) {
		return new UpdateInfo[size];
	}

}
