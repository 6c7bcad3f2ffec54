/*
 * Reports each pending card info and records the outcome on the info itself: a reported info has
 * its sync version reset, and a failed one has it raised. The report is one comma-joined line of
 * device and card fields. It gets the prefix "1|" and is encoded with BinaryCodec into URL-safe
 * Base64, then sent as the ref form field to the sync_server setting, which has a built-in
 * default.
 */
package me.lanlalin.ppme.task;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import me.lanlalin.ppme.DeviceInfo;
import me.lanlalin.ppme.DeviceInfo.DeviceInfoKey;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.CardInfo;
import me.lanlalin.ppme.util.BinaryCodec;
import me.lanlalin.ppme.util.FormatUtils;
import me.lanlalin.ppme.util.http.HttpClient;

/**
 * Uploads the pending card infos (reason 1011) to the sync server.
 */
public class CardInfoSyncTask extends BundleTask {

	public CardInfoSyncTask(int taskCode, int resultCode, Bundle bundle) {
		super(taskCode, resultCode, bundle);
	}

	@Override
	public Object call() {
		// The array must not be null; TaskFactory.sync checks this before calling.
		for (Parcelable p : bundle.getParcelableArray("KEY_SYNC_INFOS")) {
			CardInfo info = (CardInfo) p;
			if (reportCard(info))
				info.resetSyncVersion();
			else
				info.incrementSyncVersion();
		}
		return bundle;
	}

	private boolean reportCard(CardInfo info) {
		try {
			StringBuilder sbParams = new StringBuilder();
			// The field order is fixed: maker and model, data hex, app id, four free texts,
			// summary, app version and device id. Free texts pass through urlText so that their
			// commas cannot split fields.
			sbParams.append(DeviceInfo.getInfo(DeviceInfoKey.HW_MANUFACTURER)).append(" ")
					.append(DeviceInfo.getInfo(DeviceInfoKey.HW_MODEL)).append(",").append(info.getDataHex())
					.append(",").append(info.getAppId()).append(",").append(urlText(info.getDefaultName()))
					.append(",").append(urlText(info.getCardLabel())).append(",").append(urlText(info.getCardIssuer()))
					.append(",").append(urlText(info.getCardPhone())).append(",")
					.append(urlText(FormatUtils.nullToEmpty(info.getSummary()))).append(",")
					.append(ThisApplication.getAppVersion()).append(",").append(DeviceInfo.getInfo(DeviceInfoKey.HW_IMEI));
			String query = "1|" + BinaryCodec.encode(sbParams.toString().getBytes("utf-8"));
			String server = ThisApplication.getSetting("sync_server", "https://sync.example");
			// a POST body: a full read's summary is longer than servers take in a request line
			String body = new HttpClient().requestText(server + "/m/card", "ref=" + query, true, "UTF-8");
			// Only a body that reads true, in any letter case, counts as reported. Any other
			// answer, or any exception on the way, gives false.
			return Boolean.parseBoolean(body);
		}
		catch (Exception e) {
			Log.w("sync", "card info", e);
			return false;
		}
	}
}
