/*
 * Reports each pending transaction place in the same way as card infos, raising or resetting each
 * info's sync version by the result. The report line joins device fields with the place's terminal
 * id, type id and free texts. It is prefixed "1|" and encoded to URL-safe Base64.
 */
package me.lanlalin.ppme.task;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import me.lanlalin.ppme.DeviceInfo;
import me.lanlalin.ppme.DeviceInfo.DeviceInfoKey;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.PosInfo;
import me.lanlalin.ppme.util.BinaryCodec;
import me.lanlalin.ppme.util.http.HttpClient;

/**
 * Uploads the pending transaction places (reason 1012) to the sync server.
 */
public class PosInfoSyncTask extends BundleTask {

	public PosInfoSyncTask(int taskCode, int resultCode, Bundle bundle) {
		super(taskCode, resultCode, bundle);
	}

	@Override
	public Object call() {
		for (Parcelable p : bundle.getParcelableArray("KEY_SYNC_INFOS")) {
			PosInfo info = (PosInfo) p;
			if (reportPos(info))
				info.resetSyncVersion();
			else
				info.incrementSyncVersion();
		}
		return bundle;
	}

	private boolean reportPos(PosInfo info) {
		try {
			StringBuilder sbParams = new StringBuilder();
			// Order: maker and model, device id hex, type id, tag, custom name, user place name,
			// remark, extra, app version, device id. The five free texts pass through urlText.
			sbParams.append(DeviceInfo.getInfo(DeviceInfoKey.HW_MANUFACTURER)).append(" ")
					.append(DeviceInfo.getInfo(DeviceInfoKey.HW_MODEL)).append(",").append(info.getDeviceIdHex())
					.append(",").append(info.getTypeId()).append(",").append(urlText(info.getTag()))
					.append(",").append(urlText(info.getCustomName())).append(",").append(urlText(info.getUserPosName()))
					.append(",").append(urlText(info.getRemark())).append(",").append(urlText(info.getExtra()))
					.append(",").append(ThisApplication.getAppVersion()).append(",")
					.append(DeviceInfo.getInfo(DeviceInfoKey.HW_IMEI));
			String query = "1|" + BinaryCodec.encode(sbParams.toString().getBytes("utf-8"));
			String server = ThisApplication.getSetting("sync_server", "https://sync.example");
			// Unlike the card report, ref travels in the URL itself and the body is empty. Only a
			// body reading true counts as reported.
			String body = new HttpClient().requestText(server + "/m/pos?ref=" + query, "", false, "UTF-8");
			return Boolean.parseBoolean(body);
		}
		catch (Exception e) {
			Log.w("sync", "pos info", e);
			return false;
		}
	}
}
