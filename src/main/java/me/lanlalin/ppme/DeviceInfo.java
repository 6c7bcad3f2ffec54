/*
 * Collects Android build, hardware and locale values into a map keyed by DeviceInfoKey, held by a
 * lazily created singleton and read through static lookups. The first call to getInfo or describe
 * constructs the instance, and the constructor fills the map. Later calls read that same snapshot,
 * so the values are never refreshed.
 */
package me.lanlalin.ppme;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class DeviceInfo {

	private final Map<DeviceInfoKey, String> info;
	private static DeviceInfo instance;

	public static String getInfo(DeviceInfoKey name) {
		return getInstance().info.get(name);
	}

	/**
	 * Writes one KEY=value line per collected entry and ends with a blank line. The lines follow
	 * HashMap iteration order, not the enum's declaration order.
	 */
	public static String describe() {
		Set<Entry<DeviceInfoKey, String>> entries = getInstance().info
				.entrySet();
		StringBuffer sb = new StringBuffer();
		sb.append("Device info:\n");
		for (Entry<DeviceInfoKey, String> entry : entries) {
			sb.append(entry.getKey().name()).append('=')
					.append(entry.getValue()).append('\n');
		}
		return sb.append('\n').toString();
	}

	/**
	 * Clears the map first, so a repeated collect replaces the old values instead of merging with
	 * them.
	 */
	private void collect() {
		info.clear();

		info.put(DeviceInfoKey.HW_IMEI, ThisApplication.getDeviceId());
		info.put(DeviceInfoKey.HW_IMSI, ThisApplication.getDeviceId());
		info.put(DeviceInfoKey.OS_INCREMENTAL, Build.VERSION.INCREMENTAL);
		info.put(DeviceInfoKey.OS_RELEASE, Build.VERSION.RELEASE);
		info.put(DeviceInfoKey.OS_SDK, Build.VERSION.SDK);
		info.put(DeviceInfoKey.OS_CODENAME, Build.VERSION.CODENAME);
		info.put(DeviceInfoKey.BUILD_ID, Build.ID);
		info.put(DeviceInfoKey.BUILD_NAME, Build.DISPLAY);
		info.put(DeviceInfoKey.HW_NAME, Build.HARDWARE);
		info.put(DeviceInfoKey.HW_PRODUCT, Build.PRODUCT);
		info.put(DeviceInfoKey.HW_DEVICE, Build.DEVICE);
		info.put(DeviceInfoKey.HW_BOARD, Build.BOARD);
		info.put(DeviceInfoKey.HW_CPU_ABI, Build.CPU_ABI);
		info.put(DeviceInfoKey.HW_CPU_ABI2, Build.CPU_ABI2);
		info.put(DeviceInfoKey.HW_MANUFACTURER, Build.MANUFACTURER);
		info.put(DeviceInfoKey.HW_BRAND, Build.BRAND);
		info.put(DeviceInfoKey.HW_MODEL, Build.MODEL);
		info.put(DeviceInfoKey.HW_BOOTLOADER, Build.BOOTLOADER);
		info.put(DeviceInfoKey.HW_SERIAL, Build.SERIAL);
		info.put(DeviceInfoKey.HW_RADIO, Build.getRadioVersion());
		// Any language code that contains "zh" maps to "cn", and every other language, e.g. "fr",
		// maps to "en". OS_NAVLANG keeps the raw code.
		if (Locale.getDefault().getLanguage().indexOf("zh") >= 0) {
			info.put(DeviceInfoKey.OS_LANG, "cn");
		} else {
			info.put(DeviceInfoKey.OS_LANG, "en");
		}
		info.put(DeviceInfoKey.OS_NAVLANG, Locale.getDefault().getLanguage());
	}

	private static DeviceInfo getInstance() {
		if (instance == null)
			instance = new DeviceInfo();
		return instance;
	}

	private DeviceInfo() {
		DeviceInfo.instance = this;
		this.info = new HashMap<DeviceInfoKey, String>();
		collect();
	}

	/**
	 * OS_LINE1 is never filled by collect, so getInfo returns null for it.
	 */
	public enum DeviceInfoKey {
		HW_IMEI, HW_IMSI, HW_NAME, HW_PRODUCT, HW_DEVICE, HW_BOARD,
		HW_CPU_ABI, HW_CPU_ABI2, HW_MANUFACTURER, HW_BRAND, HW_MODEL,
		HW_BOOTLOADER, HW_RADIO, HW_SERIAL, BUILD_ID, BUILD_NAME,
		OS_INCREMENTAL, OS_RELEASE, OS_SDK, OS_CODENAME, OS_LANG,
		OS_NAVLANG, OS_LINE1
	}
}
