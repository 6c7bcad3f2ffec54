/*
 * Stores UserAction records in a SQLite table whose columns come from the t_useraction enum. Each
 * static entry point opens a fresh helper, performs one operation and closes the helper. The
 * instance methods also close the SQLiteDatabase themselves in finally blocks. Failures are
 * swallowed throughout: inserts and deletes quietly do nothing, and queryRecent returns null. Any
 * schema version change drops and recreates the table, so stored rows do not survive an upgrade.
 */
package me.lanlalin.ppme.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public final class UserActionDatabase extends SafeOpenHelper {
	static UserActionDatabase open(Context context) {
		return new UserActionDatabase(context, "useraction.db");
	}

	/**
	 * Synchronized on the class, like deleteAll, so a load and a delete never interleave; insert
	 * takes no lock.
	 */
	public synchronized static UserAction[] loadAll(Context context) {
		UserActionDatabase helper = open(context);
		final UserAction[] takes = helper.queryRecent();
		helper.close();
		return takes;
	}
	
	public synchronized static void deleteAll(Context context, UserAction ... actions) {
		UserActionDatabase helper = open(context);
		helper.deleteRows(actions);
		helper.close();
	}
	
	public static void insert(Context context, UserAction action) {
		UserActionDatabase helper = open(context);
		helper.insertRow(action);
		helper.close();
	}
	private static final int VERSION = 2;

	private static final int RECENT_TAKE_LIMIT = 20;

	UserActionDatabase(Context context, String name) {
		super(context, name, null, VERSION);
	}

	void insertRow(UserAction action) {
		final SQLiteDatabase db = getWritableDatabase();
		if (db == null)
			return;
		
		try {
			SQLiteStatement stmt = SqlHelper.compileInsert(db, t_useraction.class);
			SqlHelper.bindLong(stmt, t_useraction.stamp, action.timestamp);
			SqlHelper.bindString(stmt, t_useraction.tag, action.getLabel());
			SqlHelper.bindString(stmt, t_useraction.action, action.getKind());
			SqlHelper.bindString(stmt, t_useraction.extra, action.getValue());

			SqlHelper.executeStatement(stmt);
			SqlHelper.closeStatement(stmt);
		} catch (Exception ignored) {
		} finally {
			db.close();
		}
	}

	UserAction[] queryRecent() {
		final SQLiteDatabase db = getReadableDatabase();
		UserAction[] takes = null;
		
		Cursor cursor = null;
		try {
			cursor = SqlHelper.query(db, t_useraction.class, RECENT_TAKE_LIMIT, null, new String[0]);
			// An empty table leaves takes null rather than an empty array, and the synthetic
			// first-run or monthly action is then not returned either.
			if (cursor.moveToFirst()) {
				ArrayList<UserAction> collected = new ArrayList<UserAction>();

				// A first-run action takes precedence, and the monthly statistic is used only when
				// there is none. At most one of them is placed ahead of the stored rows.
				UserAction firstRun = UserAction.getFirstRunAction();
				if (firstRun == null)
					firstRun = UserAction.getMonthlyStat();
				if (firstRun != null)
					collected.add(firstRun);

				do {
					final long stamp = SqlHelper.getLong(cursor, t_useraction.stamp);
					final String label = SqlHelper.getString(cursor, t_useraction.tag);
					final String kind = SqlHelper.getString(cursor, t_useraction.action);
					final String value = SqlHelper.getString(cursor, t_useraction.extra);

					collected.add(new UserAction(stamp, label, kind, value));
				} while (cursor.moveToNext());

				takes = collected.toArray(new UserAction[collected.size()]);
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null)
				cursor.close();
			
			if (db != null)
				db.close();
		}
		return takes;
	}

	void deleteRows(UserAction ... actions) {
		if (actions == null || actions.length == 0)
			return;

		final SQLiteDatabase db = getWritableDatabase();
		if (db == null)
			return;
		
		// All deletes run in one transaction. Any exception skips setTransactionSuccessful, so
		// endTransaction rolls back every delete made so far.
		db.beginTransaction();
		try {
			// Rows match on both stamp and tag, so every row sharing that pair is removed by one
			// action.
			SQLiteStatement stmt = db.compileStatement("DELETE FROM t_useraction WHERE stamp=? and tag=?");
			
			for (UserAction action : actions) {
				// An action for which consumeAction returns true stays in the table; only the
				// others reach the DELETE.
				if (!UserAction.consumeAction(action)) {
					stmt.bindLong(1, action.timestamp);
					stmt.bindString(2, action.getLabel());
					stmt.execute();
					// Bindings are cleared so the next action starts from empty parameters.
					stmt.clearBindings();
				}
			}
			
			stmt.close();
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		SqlHelper.createTable(db, t_useraction.class);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SqlHelper.dropTable(db, t_useraction.class);
		onCreate(db);
	}
}
