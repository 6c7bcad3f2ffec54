/*
 * Wraps SQLiteOpenHelper so that failures while opening or closing are swallowed. Both database
 * getters return null instead of throwing, so callers must null-check the result, as
 * UserActionDatabase does.
 */
package me.lanlalin.ppme.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class SafeOpenHelper extends SQLiteOpenHelper {
	SafeOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase result = null;
		try { result = super.getWritableDatabase(); } catch (Exception e) { }
		return result;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase result = null;
		try { result = super.getReadableDatabase(); } catch (Exception e) { }
		return result;
	}
	
	/**
	 * Exceptions from closing are discarded, so close() can be called freely from finally blocks.
	 */
	@Override
	public synchronized void close() {
		try { super.close(); } catch (Exception e) { }
	}
}
