/*
 * Keeps POS terminal records in posinfo.db, one table whose columns are the t_posinfo enum
 * constants, keyed by the device id in hex. Loading, saving and upload bookkeeping follow
 * CardInfoDb: static entries open and close a helper per call, a pending row has sync_count 0 to
 * 3, and markSynced matches rows on stamp and posid. Saving stores a row only when the POS has a
 * user-entered name.
 */
package me.lanlalin.ppme.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public final class PosInfoDb extends SafeOpenHelper {

	static PosInfoDb open(Context context) {
		return new PosInfoDb(context, "posinfo.db");
	}

	/** 读取待上传的所有POS信息 */
	public synchronized static PosInfo[] loadPending(Context context) {
		// Returns null when no row is pending or the read fails; synchronized on the class
		// together with markSynced.
		PosInfoDb db = PosInfoDb.open(context);
		PosInfo[] posList = db.queryPending();
		db.close();
		return posList;
	}

	public synchronized static void markSynced(Context context, PosInfo... posList) {
		PosInfoDb db = PosInfoDb.open(context);
		db.updateSyncCount(posList);
		db.close();
	}

	PosInfoDb(Context context, String dbase) {
		super(context, dbase, null, 2);
	}

	boolean fillPosInfo(PosInfo pos) {
		boolean success = false;
		Cursor cur = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			String where = "posid = ?";
			// The hex device id alone is the key; if several rows match, the last one the cursor
			// returns fills the object.
			cur = SqlHelper.query(db, t_posinfo.class, 0, where, String.valueOf(pos.getDeviceIdHex()));
			if (cur.moveToLast())
			{
				pos.customName = SqlHelper.getString(cur, t_posinfo.biz_name);
				pos.userPosName = SqlHelper.getString(cur, t_posinfo.pos_name);
				pos.typeId = SqlHelper.getInt(cur, t_posinfo.typeid);
				// The city column feeds setDefaultTag and is written back from getTag.
				pos.setDefaultTag(SqlHelper.getString(cur, t_posinfo.city));	
				pos.remark = SqlHelper.getString(cur, t_posinfo.sbmt_note);
				pos.extra = SqlHelper.getString(cur, t_posinfo.sbmt_info);
				success = true;
			}
		} catch (Exception e)
		{
		} finally
		{
			if (cur != null) cur.close();
			if (db != null) db.close();
		}
		return success;
	}
	
	void write(boolean isDelte, PosInfo pos) {
		SQLiteDatabase db = getWritableDatabase();
		if (db != null) {
			try {
				// The old row is deleted before the name check, so saving a POS without a user
				// name leaves no row for it. These statements run outside a transaction, so the
				// delete stays committed even if the insert later throws.
				SqlHelper.delete(db, t_posinfo.class, "posid = ?",
						String.valueOf(pos.getDeviceIdHex()));
				if (!isDelte)
				{
					if(pos.hasUserPosName()) //没有用户输入值不存储
					{
						SQLiteStatement stat = null;
						// 插入数据
						stat = SqlHelper.compileInsert(db, t_posinfo.class);
						// A fresh stamp and count 0 make the row pending again.
						SqlHelper.bindLong(stat, t_posinfo.stamp, System.currentTimeMillis());
						SqlHelper.bindInt(stat, t_posinfo.typeid, pos.getTypeId());
						SqlHelper.bindString(stat, t_posinfo.posid, pos.getDeviceIdHex());
						SqlHelper.bindString(stat, t_posinfo.city, pos.getTag());
						SqlHelper.bindString(stat, t_posinfo.biz_name, pos.getCustomName());
						SqlHelper.bindString(stat, t_posinfo.pos_name, pos.getUserPosName());
						SqlHelper.bindString(stat, t_posinfo.sbmt_info, pos.getExtra());
						SqlHelper.bindString(stat, t_posinfo.sbmt_note, pos.getRemark());
						SqlHelper.bindInt(stat, t_posinfo.sync_count, 0);
						SqlHelper.executeStatement(stat);
						SqlHelper.closeStatement(stat);
					}
				}
			} catch (Exception e)
			{
			} finally
			{
				db.close();	
			}
		}
	}

	PosInfo[] queryPending() {
		Cursor cur = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			StringBuilder buff = new StringBuilder();
			// Counts outside 0..3, for example 4 set by markSynced, exclude a row from upload.
			buff.append(t_posinfo.sync_count.name()).append(" >= 0 and ");
			buff.append(t_posinfo.sync_count.name()).append(" <= ").append(3);
			cur = SqlHelper.query(db, t_posinfo.class, 0, buff.toString());
			if (cur.moveToFirst()) {
				ArrayList<PosInfo> list = new ArrayList<PosInfo>();
				do {
					PosInfo it = new PosInfo(SqlHelper.getString(cur, t_posinfo.posid));
					// syncVersion and timestamp are carried so updateSyncCount can match this
					// exact row.
					it.syncVersion = SqlHelper.getInt(cur, t_posinfo.sync_count);
					it.timestamp = SqlHelper.getLong(cur, t_posinfo.stamp);
					it.customName = SqlHelper.getString(cur, t_posinfo.biz_name);
					it.userPosName = SqlHelper.getString(cur, t_posinfo.pos_name);
					it.typeId = SqlHelper.getInt(cur, t_posinfo.typeid);
					it.setDefaultTag(SqlHelper.getString(cur, t_posinfo.city));
					it.remark = SqlHelper.getString(cur, t_posinfo.sbmt_note);
					it.extra = SqlHelper.getString(cur, t_posinfo.sbmt_info);
					list.add(it);
				} while (cur.moveToNext());
				return list.toArray(new PosInfo[list.size()]);
			}
		} catch (Exception e) {
		} finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		return null;
	}
	
	void updateSyncCount(PosInfo... posList) {
		// Null or empty input does nothing.
		if (posList != null && posList.length != 0) {
			SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				db.beginTransaction();
				try {
					SQLiteStatement update = db.compileStatement("UPDATE "
							+ t_posinfo.class.getSimpleName()
							+ " SET " + t_posinfo.sync_count.name() + "=?"
							+ " WHERE " + t_posinfo.stamp.name() + "=?"
							+ " and " + t_posinfo.posid.name() + "=?");
					for (PosInfo it : posList){
						// A row rewritten since loadPending has a new stamp and is not touched;
						// all updates commit together or roll back together.
						update.bindLong(1, it.syncVersion);
						update.bindLong(2, it.timestamp);
						update.bindString(3, it.getDeviceIdHex());
						update.execute();
						update.clearBindings();
					}
					update.close();
					db.setTransactionSuccessful();
				} catch (Exception e) 
				{}
				finally {
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SqlHelper.createTable(db, t_posinfo.class);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops every stored POS record.
		SqlHelper.dropTable(db, t_posinfo.class);
		onCreate(db);	
	}

}
