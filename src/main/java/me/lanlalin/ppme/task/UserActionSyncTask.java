package me.lanlalin.ppme.task;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.lanlalin.ppme.DeviceInfo;
import me.lanlalin.ppme.DeviceInfo.DeviceInfoKey;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.UserAction;
import me.lanlalin.ppme.util.BinaryCodec;
import me.lanlalin.ppme.util.http.HttpClient;

public class UserActionSyncTask extends BundleTask {

	public UserActionSyncTask(int taskCode, int resultCode, Bundle bundle) {
		super(taskCode, resultCode, bundle);
	}

	@Override
	public Object call() {
		return syncActions();
	}

	public Bundle syncActions() {
		Parcelable[] infos = bundle.getParcelableArray("KEY_SYNC_INFOS");
		for (int i = 0; i < infos.length; i++) {
			UserAction info = (UserAction) infos[i];
			if (reportAction(bundle, info)) {
				info.resetSyncVersion();
			}
			else {
				info.incrementSyncVersion();
			}
			infos[i] = info;
		}
		bundle.putParcelableArray("KEY_SYNC_INFOS", infos);

		return bundle;
	}

	private boolean reportAction(Bundle bundle, UserAction info) {
		boolean ret = false;

		try {
			String content = info.getKind() + " " + info.getLabel();
			try {
				content = URLEncoder.encode(content.trim().replace(",", ""), "utf-8");
			}
			catch (UnsupportedEncodingException e) {
			}

			StringBuilder sbParams = new StringBuilder();
			sbParams.append(DeviceInfo.getInfo(DeviceInfoKey.HW_MANUFACTURER)).append(" ")
					.append(DeviceInfo.getInfo(DeviceInfoKey.HW_MODEL)).append(",").append(content).append(",")
					.append(DeviceInfo.getInfo(DeviceInfoKey.OS_LANG)).append(",").append(ThisApplication.getAppVersion())
					.append(",").append("1,").append(DeviceInfo.getInfo(DeviceInfoKey.HW_IMEI)).append(",")
					.append(DeviceInfo.getInfo(DeviceInfoKey.HW_IMSI)).append(",").append("Android ")
					.append(DeviceInfo.getInfo(DeviceInfoKey.OS_RELEASE));
			String query = "1|" + BinaryCodec.encode(sbParams.toString().getBytes("utf-8"));
			HttpClient httpClient = new HttpClient();
			String body = httpClient.requestText(ThisApplication.getSetting("sync_server", "https://sync.example") + "/m/log?ref=" + query, "", false, "UTF-8");
			ret = Boolean.parseBoolean(body);

		}
		catch (Exception e) {
			Log.w("sync", "user action", e);
			ret = false;
		}

		return ret;
	}
}
