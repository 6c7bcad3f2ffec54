/*
 * Routes the records in a Bundle's KEY_SYNC_INFOS array to their store by reason code: 1011 marks
 * card records synced, 1012 marks POS records synced, and 1013 deletes user actions. Null, empty
 * or unknown input does nothing.
 */
package me.lanlalin.ppme.db;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

public final class SyncDispatcher {

	public static void dispatchSyncInfos(Context context, int reason, Bundle extras) {
		if (extras == null)
			return;

		final Parcelable[] infos = extras.getParcelableArray("KEY_SYNC_INFOS");
		if (infos == null || infos.length == 0)
			return;

		switch (reason) {
		case 1011:
			// copyOf retypes the Parcelable array to the element class; an element of any other
			// class throws ArrayStoreException.
			CardInfoDb.markSynced(context, Arrays.copyOf(infos, infos.length, CardInfo[].class));
			break;

		case 1012:
			PosInfoDb.markSynced(context, Arrays.copyOf(infos, infos.length, PosInfo[].class));
			break;

		case 1013:
			UserActionDatabase.deleteAll(context, Arrays.copyOf(infos, infos.length, UserAction[].class));
			break;
		}
	}
}
