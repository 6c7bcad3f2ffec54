/*
 * Builds PosInfo objects and fills them from the shared PosInfoDb that open() sets and close()
 * clears. Until open() runs, fill returns objects unchanged. save opens its own short-lived
 * database for each write.
 */
package me.lanlalin.ppme.db;

import android.content.Context;

public final class PosInfoRepository {
	private static PosInfoDb db;

	public static PosInfo createPosInfo(byte ...data) {
		return fill(new PosInfo(data));
	}

	public static PosInfo fill(PosInfo pos) {
		if (pos != null)
			tryFill(pos);

		return pos;
	}
	
	public static void save(Context context, PosInfo posInfo) {
		final PosInfoDb wdb = PosInfoDb.open(context);
		wdb.write(false, posInfo);
		wdb.close();
	}

	public static void open(Context context) {
		db = PosInfoDb.open(context);
	}

	public static void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	private static boolean tryFill(PosInfo pos) {
		return db != null ? db.fillPosInfo(pos) : false;
	}
}
