/*
 * Parcelable creator for UserAction that delegates to its Parcel constructor and allocates typed
 * UserAction arrays.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.os.Parcelable;

final class UserActionCreator implements Parcelable.Creator<UserAction> {
	public UserAction createFromParcel(Parcel parcel) {
		return new UserAction(parcel);
	}

	public UserAction[] newArray(int size) {
		return new UserAction[size];
	}
}
