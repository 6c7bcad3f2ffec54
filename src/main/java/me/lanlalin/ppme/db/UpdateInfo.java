/*
 * Compares the installed app and data versions with those in a server JSON reply. The app and data
 * descriptors are kept as raw strings until parseAppInfo or parseDataFiles is called. Local values
 * are taken from the application and its preferences at construction, and remote values fall back
 * to 0 or empty text when a key is missing. shouldCheckUpdate and markUpdateChecked throttle
 * checks through a stored timestamp. Every field is written to and read from a Parcel in one fixed
 * order.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import me.lanlalin.ppme.ThisApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateInfo implements Parcelable {

    public final int appVersionCode;
    public final int dataVersionCode;

    public final int remoteAppVersionCode;
    public final int remoteDataVersionCode;

    public final String appVersionName;
    public final String dataVersionName;

    public final String remoteAppVersionName;
    public final String remoteDataVersionName;

    public final String note;

    private String appInfoJson;
    private String dataInfoJson;

    public static boolean shouldCheckUpdate() {
        final long lastCheck = ThisApplication.getPrefLong("app_last_check_update", 0L);
        // 每3天检查一次更新
        final long CHECK_INTERVAL = 3 * 24 * 3600 * 1000;
        long diff = System.currentTimeMillis() - lastCheck;
        // A negative difference means the clock now reads earlier than the stored time, and that
        // also forces a check. With no stored value, the default 0 makes diff very large, so the
        // first call returns true.
        return diff < 0 || diff >= CHECK_INTERVAL;
    }

    public static void markUpdateChecked() {
        ThisApplication.putPrefLong("app_last_check_update", System.currentTimeMillis());
    }

    public UpdateInfo(JSONObject jo) {
        appVersionCode = ThisApplication.getVersionCode();
        appVersionName = ThisApplication.getVersionName();
        dataVersionCode = ThisApplication.getPrefInt("data_version_code", 0);
        dataVersionName = ThisApplication.getPrefString("data_version_name", "0");

        remoteAppVersionCode = jo.optInt("vca", 0);
        remoteDataVersionCode = jo.optInt("vcd", 0);

        remoteAppVersionName = jo.optString("vna", "");
        remoteDataVersionName = jo.optString("vnd", "");

        note = jo.optString("note", "");

        appInfoJson = jo.optString("ai", "");
        dataInfoJson = jo.optString("di", "");
    }

    public boolean hasAppUpdate() {
        // An app update needs both a higher remote code and a non-empty descriptor. Data updates
        // depend only on the descriptor, not on the data version codes.
        return appVersionCode < remoteAppVersionCode && !TextUtils.isEmpty(appInfoJson);
    }

    public boolean hasDataUpdate() {
        return !TextUtils.isEmpty(dataInfoJson);
    }

    public AppInfo parseAppInfo() {
        // Returns null when the descriptor is not valid JSON. Missing keys inside valid JSON give
        // empty strings instead.
        AppInfo info = null;
        try {
            JSONObject jo = new JSONObject(appInfoJson);
            info = new AppInfo(jo);
        } catch (Exception e) {
        }
        return info;
    }

    public DataFileInfo[] parseDataFiles() {
        DataFileInfo[] files = null;
        try {
            JSONArray ja = new JSONArray(dataInfoJson);
            // Any bad element discards the whole result and null is returned, so a partly filled
            // array is not handed back. "[]" gives a zero-length array.
            files = new DataFileInfo[ja.length()];
            for(int i=0; i<files.length; i++) {
                JSONObject jo = ja.getJSONObject(i);
                files[i] = new DataFileInfo(jo);
            }
        } catch (Exception e) {
            files = null;
        }
        return files;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appVersionCode);
        dest.writeInt(dataVersionCode);
        dest.writeInt(remoteAppVersionCode);
        dest.writeInt(remoteDataVersionCode);

        dest.writeString(appVersionName);
        dest.writeString(dataVersionName);
        dest.writeString(remoteAppVersionName);
        dest.writeString(remoteDataVersionName);
        dest.writeString(note);

        dest.writeString(appInfoJson);
        dest.writeString(dataInfoJson);
    }

    UpdateInfo(Parcel source) {
        appVersionCode = source.readInt();
        dataVersionCode = source.readInt();
        remoteAppVersionCode = source.readInt();
        remoteDataVersionCode = source.readInt();

        appVersionName = source.readString();
        dataVersionName = source.readString();
        remoteAppVersionName = source.readString();
        remoteDataVersionName = source.readString();
        note = source.readString();

        appInfoJson = source.readString();
        dataInfoJson = source.readString();
    }

    public static final Creator<UpdateInfo> CREATOR = new UpdateInfoCreator();

    public static final class AppInfo {
        public final String address;
        public final String query;

        public AppInfo(JSONObject jo) {
            address = jo.optString("a", "");
            query = jo.optString("q", "");
        }
    }

    public static final class DataFileInfo extends PosInfoDBFile {
        public final String address;
        public final String query;

        public DataFileInfo(JSONObject jo) {
            // Reads the same "n" and "v" keys that PosInfoDBFile.toJson writes, plus the address
            // and query.
            super(jo.optString("n", ""), jo.optInt("v", 0));
            address = jo.optString("a", "");
            query = jo.optString("q", "");
        }
    }

}
