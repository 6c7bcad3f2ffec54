/*
 * Queues the update download and the three sync uploads on one background thread, so they never
 * overlap and run in the order queued. startUpdate fetches the app and the data files as asked,
 * then dispatches a status bundle. startSync loads each kind of pending record, lets its task
 * report them, and hands the returned bundle to SyncDispatcher with that task's result code.
 */
package me.lanlalin.ppme.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.lanlalin.ppme.BitFlags;
import me.lanlalin.ppme.MessageDispatcher;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.CardInfoDb;
import me.lanlalin.ppme.db.PosInfoDb;
import me.lanlalin.ppme.db.SyncDispatcher;
import me.lanlalin.ppme.db.UpdateInfo;
import me.lanlalin.ppme.db.UserActionDatabase;
import me.lanlalin.ppme.util.AppUtils;

/**
 * Runs the update downloads and the sync tasks one after another off the main thread.
 */
public final class TaskFactory {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** Downloads what is asked for, then reports event 1022 as host 101. */
	public static void startUpdate(final Context context, final UpdateInfo ui, final boolean app, final boolean data) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bundle status = new Bundle();
				// With app false nothing is fetched and the status is false; the data flag works
				// the same way on the next line.
				status.putBoolean("KEY_UPDATE_STATUS_APP", app && downloadApp(ui));
				status.putBoolean("KEY_UPDATE_STATUS_DATA", data && installData(context, ui.parseDataFiles()));
				MessageDispatcher.getInstance().dispatch(101, 1022, BitFlags.withBit31(0), status);
			}
		});
	}

	/** Uploads the pending card infos, transaction places and user actions. */
	public static void startSync(final Context context) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				sync(context, new CardInfoSyncTask(1, 1011, syncBundle(CardInfoDb.loadPending(context))));
				sync(context, new PosInfoSyncTask(2, 1012, syncBundle(PosInfoDb.loadPending(context))));
				sync(context, new UserActionSyncTask(3, 1013, syncBundle(UserActionDatabase.loadAll(context))));
			}
		});
	}

	private static Bundle syncBundle(Parcelable[] infos) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("KEY_SYNC_INFOS", infos);
		return bundle;
	}

	private static void sync(Context context, BundleTask task) {
		// A null array from the loader skips the task. An empty array still runs it and is
		// dispatched.
		if (task.bundle.getParcelableArray("KEY_SYNC_INFOS") != null)
			SyncDispatcher.dispatchSyncInfos(context, task.resultCode, (Bundle) task.call());
	}

	/** The apk goes where ThisApplication.getUpdateApk looks for it once it is whole. */
	private static boolean downloadApp(UpdateInfo ui) {
		UpdateInfo.AppInfo info = ui.parseAppInfo();
		File dir = ThisApplication.getUpdateDir();
		File part = new File(dir, "update.part");
		// The remote version is stored before the download, whatever its outcome.
		ThisApplication.putPrefInt("update_apk_version", ui.remoteAppVersionCode);
		// The file is renamed from update.part to update.apk only after downloadFile reports
		// success, so an interrupted download never sits under the final name. A null app info
		// gives false.
		return info != null && AppUtils.downloadFile(url(info.address, info.query), part.getPath())
				&& part.renameTo(new File(dir, "update.apk"));
	}

	private static boolean installData(Context context, UpdateInfo.DataFileInfo[] files) {
		if (files == null)
			return false;
		// ok is updated with &=, so every file is still tried after a failure, and one failure
		// makes the result false. An empty array gives true.
		boolean ok = true;
		File part = new File(context.getCacheDir(), "data.part");
		// installFrom is true only beside an existing file; a new file that landed took the part along
		for (UpdateInfo.DataFileInfo file : files)
			ok &= AppUtils.downloadFile(url(file.address, file.query), part.getPath()) && (file.installFrom(part) || !part.exists());
		return ok;
	}

	private static String url(String address, String query) {
		// An empty or null query gives the address alone; otherwise the result is address?query.
		return TextUtils.isEmpty(query) ? address : address + "?" + query;
	}
}
