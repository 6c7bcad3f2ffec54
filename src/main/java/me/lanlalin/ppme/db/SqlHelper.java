/*
 * Builds SQL from an enum class that describes a table: the class simple name is the table, each
 * constant is a column, and its ordinal is the column position. query selects and compileInsert
 * lists columns in declaration order, so bind index 1+ordinal and cursor index ordinal line up
 * only for statements and cursors built here.
 */
package me.lanlalin.ppme.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class SqlHelper {
	
	static void createTable(SQLiteDatabase db, Class<? extends Enum<?>> table) {
		StringBuilder buff = new StringBuilder(128);
		buff.append("CREATE TABLE ").append(table.getSimpleName()).append(" (");
		boolean first = true;
		for (Enum<?> it : table.getEnumConstants()) {
			if (first) {
				first = false;
			} else {
				buff.append(',');
			}
			// toString supplies the column's type text after its name, so enums must override it.
			buff.append(it.name()).append(' ').append(it.toString());
		}
		db.execSQL(buff.append(')').toString());
	}

	static void dropTable(SQLiteDatabase db, Class<? extends Enum<?>> table) {
		StringBuilder buff = new StringBuilder(64);
		buff.append("DROP TABLE IF EXISTS ").append(table.getSimpleName());
		db.execSQL(buff.toString());
	}

	static Cursor query(SQLiteDatabase db, Class<? extends Enum<?>> table, int limit, String where,
			String... args) {
		StringBuilder buff = new StringBuilder(128);
		buff.append("SELECT ");
		boolean first = true;
		for (Enum<?> it : table.getEnumConstants()) {
			if (first) {
				first = false;
			} else {
				buff.append(',');
			}
			buff.append(it.name());
		}
		buff.append(" FROM ").append(table.getSimpleName());
		// A null where selects every row.
		if (null != where) {
			buff.append(" WHERE ").append(where);
		}
		// Zero or a negative limit means no LIMIT clause.
		if (limit > 0) {
			buff.append(" LIMIT ").append(limit);
		}
		return db.rawQuery(buff.toString(), args);
	}

	static void delete(SQLiteDatabase db, Class<? extends Enum<?>> table,
			String where, String... args) {
		db.delete(table.getSimpleName(), where, args);
	}

	static SQLiteStatement compileInsert(SQLiteDatabase db, Class<? extends Enum<?>> table) {
		StringBuilder buff = new StringBuilder(128);
		StringBuilder values = new StringBuilder(32);
		buff.append("INSERT INTO ").append(table.getSimpleName()).append(" (");
		values.append(") VALUES (");
		boolean first = true;
		for (Enum<?> it : table.getEnumConstants()) {
			if (first) {
				first = false;
			} else {
				buff.append(',');
				values.append(',');
			}
			buff.append(it.name());
			// For constants a, b, c this builds "INSERT INTO T (a,b,c) VALUES (?,?,?)".
			values.append('?');
		}
		buff.append(values).append(')');
		return db.compileStatement(buff.toString());
	}
	
	static void executeStatement(SQLiteStatement stat) {
		stat.execute();
		// Clearing bindings lets the same statement be reused without values left from the last
		// row.
		stat.clearBindings();
	}
	
	static void closeStatement(SQLiteStatement stat) {
		stat.close();
	}
	
	static void bindLong(SQLiteStatement stat, Enum<?> field, long value) {
		// SQLite bind indexes start at 1, so constant b with ordinal 1 binds slot 2.
		stat.bindLong(1 + field.ordinal(), value);
	}
	
	static void bindInt(SQLiteStatement stat, Enum<?> field, int value) {
		stat.bindLong(1 + field.ordinal(), value);
	}
	
	static void bindString(SQLiteStatement stat, Enum<?> field, String value) {
		if (null == value) {
			// A null string is stored as SQL NULL instead of throwing.
			stat.bindNull(1 + field.ordinal());
		} else {
			stat.bindString(1 + field.ordinal(), value);
		}
	}

	static boolean isNull(Cursor cur, Enum<?> field) {
		// Valid only for cursors from query, whose column order matches the enum.
		return cur.isNull(field.ordinal());
	}
	
	static byte[] getBlob(Cursor cur, Enum<?> field) {
		return cur.getBlob(field.ordinal());
	}
	
	static String getString(Cursor cur, Enum<?> field) {
		return cur.getString(field.ordinal());
	}

	static int getInt(Cursor cur, Enum<?> field) {
		return cur.getInt(field.ordinal());
	}

	static long getLong(Cursor cur, Enum<?> field) {
		return cur.getLong(field.ordinal());
	}
}
