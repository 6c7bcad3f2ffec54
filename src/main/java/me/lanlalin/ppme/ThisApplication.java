/*
 * Static facade over the application object: App.onCreate stores it in instance, and every helper
 * here reads resources, assets, preferences, package info or files through it. None of them may be
 * called before the manifest's App has been created. Preferences and settings share one private
 * file named prefs. The update apk in the update directory is checked against the stored
 * update_apk_version and is removed once it is no longer newer than the running build. The company
 * table is parsed from an asset once, on first request.
 */
package me.lanlalin.ppme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import me.lanlalin.ppme.util.CompXmlParser;

/** Static access to the application's resources, assets, preferences and files. */
public final class ThisApplication {

	private static Application instance;
	private static CompanyTable companyTable;

	/**
	 * The application that the manifest names; a class of its own, as a Context's own getDeviceId
	 * would clash with the static one here.
	 */
	public static final class App extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			// Set once per process; every static helper depends on this assignment.
			instance = this;
		}
	}

	public static Resources getAppResources() {
		return instance.getResources();
	}

	public static AssetManager getAssetManager() {
		return instance.getAssets();
	}

	public static String getResString(int resId) {
		return instance.getString(resId);
	}

	public static DisplayMetrics getDisplayMetrics() {
		return getAppResources().getDisplayMetrics();
	}

	public static int getResDimension(int resId) {
		return getAppResources().getDimensionPixelSize(resId);
	}

	public static float getResFloatDimension(int resId) {
		return getAppResources().getDimension(resId);
	}

	public static int getResColor(int resId) {
		return getAppResources().getColor(resId);
	}

	public static Drawable getResDrawable(int resId) {
		return getAppResources().getDrawable(resId);
	}

	public static void showToast(int resId) {
		Toast.makeText(instance, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies the asset in 1 KB chunks and decodes it as UTF-8; a missing or unreadable asset
	 * yields an empty string instead of an exception.
	 */
	public static String loadAssetText(String name) {
		try {
			InputStream in = getAssetManager().open(name);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Built lazily on the first call; synchronized so that concurrent first callers share one
	 * parse of companies.xml.
	 */
	public static synchronized CompanyTable getCompanyTable() {
		if (companyTable == null)
			companyTable = new CompanyTable("companies.xml");
		return companyTable;
	}

	public static void launchService(Class<?> service) {
		instance.startService(new Intent(instance, service));
	}

	/** Where TaskFactory writes the downloaded apk. */
	public static File getUpdateDir() {
		return instance.getExternalFilesDir("update");
	}

	/** The downloaded apk while its version (kept by TaskFactory) is newer than this one; a stale one is deleted. */
	public static File getUpdateApk() {
		// Only the first matching file listed is considered; listFiles returns null when the
		// directory cannot be listed.
		File[] files = getUpdateDir().listFiles(new ApkFileFilter());
		File apk = (files != null && files.length > 0) ? files[0] : null;
		// The file is stale unless the stored version is higher than the installed one: stored 42
		// with installed 41 keeps it, while stored 41, or the default 0 when never written,
		// deletes it.
		if (apk != null && getPrefInt("update_apk_version", 0) <= getVersionCode()) {
			apk.delete();
			return null;
		}
		return apk;
	}

	/**
	 * getUpdateApk has already removed a stale file, so this deletes the one still considered
	 * newer.
	 */
	public static void onApkInstallFailed() {
		File apk = getUpdateApk();
		if (apk != null)
			apk.delete();
	}

	public static String getShareSubject() {
		return getResString(R.string.app_name);
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersion() {
		return getVersionName();
	}

	public static int getVersionCode() {
		PackageInfo info = getPackageInfo();
		// 0 when the package manager cannot find this package.
		return info != null ? info.versionCode : 0;
	}

	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionName : "";
	}

	private static PackageInfo getPackageInfo() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static File getDatabaseDir() {
		// The directory that holds cardinfo.db, created if it does not exist yet.
		File dir = instance.getDatabasePath("cardinfo.db").getParentFile();
		dir.mkdirs();
		return dir;
	}

	private static SharedPreferences prefs() {
		return instance.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	public static int getPrefInt(String key, int def) {
		return prefs().getInt(key, def);
	}

	public static void putPrefInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static long getPrefLong(String key, long def) {
		return prefs().getLong(key, def);
	}

	public static void putPrefLong(String key, long value) {
		prefs().edit().putLong(key, value).apply();
	}

	public static String getPrefString(String key, String def) {
		return prefs().getString(key, def);
	}

	public static void removePref(String key) {
		prefs().edit().remove(key).apply();
	}

	/**
	 * Settings are plain string preferences in the same file that getPrefString reads.
	 */
	public static String getSetting(String key, String def) {
		return getPrefString(key, def);
	}

	public static void putSetting(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	/** Company names by the first two characters of a card id, from an asset read with CompXmlParser. */
	public static final class CompanyTable {
		/**
		 * Keyed by each company's id as parsed; a later duplicate id replaces the earlier name.
		 */
		private final Map<String, String> names = new HashMap<String, String>();

		CompanyTable(String asset) {
			try {
				InputStream in = getAssetManager().open(asset);
				try {
					CompXmlParser parser = new CompXmlParser();
					// Names are copied only after the whole document parses, so an exception while
					// opening or parsing leaves the table empty and findName returns null for
					// every id.
					SAXParserFactory.newInstance().newSAXParser().parse(in, parser);
					for (CompXmlParser.CompModel comp : parser.getComps())
						names.put(comp.getId(), comp.getName());
				} finally {
					in.close();
				}
			} catch (Exception e) {
			}
		}

		public String findName(String id) {
			return names.get(id);
		}
	}
}
