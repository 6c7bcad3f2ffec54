/*
 * Holds a dialog title and values keyed by DialogKey ordinal in a SparseArray, with getters that
 * give a default for missing entries.
 */
package me.lanlalin.ppme.ui;

import android.util.SparseArray;

final class DialogData {

	enum DialogKey {
		APPNAME,
		APPNAME_LOC,
		APPNAME_CUSTOM,
		UPLOAD_CARDINFO,
		POSINFO,
		UPDATEINFO
	}

	private final SparseArray<Object> values;

	private int titleResId;
	private CharSequence title;

	void setValue(DialogKey key, Object value) {
		values.put(key.ordinal(), value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(DialogKey key) {
		// Unchecked cast: a wrong target type fails with ClassCastException at the caller, not
		// here.
		return (T)values.get(key.ordinal());
	}

	public String getString(DialogKey key) {
		Object v = values.get(key.ordinal());
		return v == null ? "" : v.toString();
	}

	public boolean getBoolean(DialogKey key) {
		Object v = values.get(key.ordinal());
		if(v == null) {
			return false;
		}
		if(v instanceof Boolean) {
			return ((Boolean)v).booleanValue();
		}

		// A non-Boolean value is true only if its text is "true" in any case, e.g. "TRUE"; "1"
		// gives false.
		return Boolean.parseBoolean(v.toString());
	}

	int getTitleResId() {
		return titleResId;
	}

	DialogData(int titleResId, CharSequence title) {
		this.titleResId = titleResId;
		this.title = title;
		this.values = new SparseArray<Object>();
	}
}
