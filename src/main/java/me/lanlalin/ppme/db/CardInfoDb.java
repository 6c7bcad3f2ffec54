/*
 * Stores scanned card records in one SQLite table whose columns are the t_cardinfo enum constants,
 * and keeps a comma-separated list of read AIDs in an app setting. Each public static method opens
 * a fresh helper on cardinfo.db, runs one instance method and closes it. Saving replaces the row
 * for a card id (and app id, when set) with a new row stamped now and with sync count 0. Upload
 * code reads rows with counts 0 to 3 through loadPending and writes new counts back through
 * markSynced, which matches rows on stamp and card id.
 */
package me.lanlalin.ppme.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;

import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.CardEnums;

public final class CardInfoDb extends SafeOpenHelper {

	static CardInfoDb open(Context context) {
		return new CardInfoDb(context, "cardinfo.db");
	}
	
	/** 记录读取过的AID */
	public static void saveAid(Context context, Application app)
	{
		if (app != null)
		{
			String aidCurrent = app.getString(CardEnums.CardProperty.APPID);
			if (!TextUtils.isEmpty(aidCurrent))
			{
				String aidSaved = ThisApplication.getSetting("nfc_read_aid_set", "");
				// Wrapping both sides in commas makes the test match whole entries only: with
				// "A,B" saved, current "B" changes nothing and "C" gives "A,B,C", while "AB" would
				// not count as "B".
				if (TextUtils.isEmpty(aidSaved))
					ThisApplication.putSetting("nfc_read_aid_set", aidCurrent);
				else if (("," + aidSaved + ",").indexOf("," + aidCurrent + ",") < 0)
					ThisApplication.putSetting("nfc_read_aid_set", aidSaved + "," + aidCurrent);			
			}
		}
	}
	
	/** 保存一个卡 */
	public static void save(Context context, CardInfo card) {
		CardInfoDb db = CardInfoDb.open(context);
		db.write(false, card);
		db.close();
	}
	
	/** 删除一个卡 */
	public static void remove(Context context, CardInfo card) {
		CardInfoDb db = CardInfoDb.open(context);
		db.write(true, card);
		db.close();
	}
	
	/** 加载一个卡 */
	public static CardInfo load(Context context, String cardId, String aid) {
		// Returns null when no row matches or the read throws.
		CardInfo card = new CardInfo(cardId);
		card.setAppId(aid);
		CardInfoDb db = CardInfoDb.open(context);
		boolean success = db.fillCard(card);
		db.close();
		return success ? card : null;
	}
	
	/** 读取待上传的所有卡 */
	public synchronized static CardInfo[] loadPending(Context context) {
		// Returns null, not an empty array, when nothing is pending; class-level synchronization
		// keeps this from running at the same time as markSynced.
		CardInfoDb db = CardInfoDb.open(context);
		CardInfo[] cards = db.queryPending();
		db.close();
		return cards;
	}

	/** 更新同步计数 */
	public synchronized static void markSynced(Context context, CardInfo... cards){
		// Each card's syncVersion becomes its row's count, so it must still carry the timestamp
		// read by loadPending.
		CardInfoDb db = CardInfoDb.open(context);
		db.updateSyncCount(cards);
		db.close();
	}
	
	CardInfoDb(Context context, String dbase) {
		super(context, dbase, null, 2);
	}
	
	boolean fillCard(CardInfo card) {
		boolean success = false;
		Cursor cur = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			StringBuilder buff = new StringBuilder();
			buff.append("cardid = ?");
			String[] args = { String.valueOf(card.getDataHex()) };
	        String aid = card.getAppId();
	        // With an empty aid only the card id filters, so rows for every app id of that card
	        // match.
	        if (!TextUtils.isEmpty(aid)) {
	        	buff.append(" and ").append(t_cardinfo.appid.name()).append(" = ?");
	        	args = new String[] { args[0], aid };
	        }
			cur = SqlHelper.query(db, t_cardinfo.class, 0, buff.toString(), args);
			// If several rows match, the last one the cursor returns wins; summary records only
			// whether sbmt_data is set, as the placeholder "data".
			if (cur.moveToLast()) {
				card.appId = SqlHelper.getString(cur, t_cardinfo.appid);
				card.defaultName = SqlHelper.getString(cur, t_cardinfo.default_name);
				card.cardLabel = SqlHelper.getString(cur, t_cardinfo.custom_name);
				card.cardIssuer = SqlHelper.getString(cur, t_cardinfo.sbmt_note);
				card.cardPhone = SqlHelper.getString(cur, t_cardinfo.sbmt_info);
				card.summary = SqlHelper.isNull(cur, t_cardinfo.sbmt_data) ? null : "data";
				success = true;
			}
		} catch (Exception e) {
		} finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		return success;
	}
	
	void write(boolean isDelte, CardInfo card) {
		SQLiteDatabase db = getWritableDatabase();
		if (db != null) {
			// Delete and insert share one transaction: if either throws, setTransactionSuccessful
			// is skipped and endTransaction rolls back, so a failed save keeps the old row.
			db.beginTransaction();
			try {
				StringBuilder buff = new StringBuilder();
				buff.append("cardid = ?");
				String[] args = { String.valueOf(card.getDataHex()) };
		        String aid = card.getAppId();
		        if (!TextUtils.isEmpty(aid)) {
		        	buff.append(" and ").append(t_cardinfo.appid.name()).append(" = ?");
		        	args = new String[] { args[0], aid };
		        }
				// For remove this delete is the whole operation; for save it leaves only the new
				// row for this key.
				SqlHelper.delete(db, t_cardinfo.class, buff.toString(), args);				
				if (!isDelte) {
					SQLiteStatement stat = null;
					// 插入数据
					stat = SqlHelper.compileInsert(db, t_cardinfo.class);
					// A fresh stamp and count 0 put the row back into the pending set and change
					// the stamp markSynced matches on.
					SqlHelper.bindLong(stat, t_cardinfo.stamp, System.currentTimeMillis());
					SqlHelper.bindString(stat, t_cardinfo.cardid, card.getDataHex());
					SqlHelper.bindString(stat, t_cardinfo.appid, card.getAppId());
					SqlHelper.bindString(stat, t_cardinfo.default_name, card.getDefaultName());
					SqlHelper.bindString(stat, t_cardinfo.custom_name, card.getCardLabel());
					SqlHelper.bindString(stat, t_cardinfo.sbmt_info, card.getCardPhone());
					SqlHelper.bindString(stat, t_cardinfo.sbmt_note, card.getCardIssuer());
					SqlHelper.bindString(stat, t_cardinfo.sbmt_data, card.getSummary());
					SqlHelper.bindInt(stat, t_cardinfo.sync_count, 0);
					SqlHelper.executeStatement(stat);
					SqlHelper.closeStatement(stat);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	CardInfo[] queryPending() {
		Cursor cur = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			StringBuilder buff = new StringBuilder();
			// Pending means sync_count 0 through 3 inclusive; a count of 4 or -1 written by
			// markSynced drops the row from later results.
			buff.append(t_cardinfo.sync_count.name()).append(" >= 0 and ");
			buff.append(t_cardinfo.sync_count.name()).append(" <= ").append(3);
			cur = SqlHelper.query(db, t_cardinfo.class, 0, buff.toString());
			if (cur.moveToFirst()) {
				ArrayList<CardInfo> list = new ArrayList<CardInfo>();
				do {
					CardInfo it = new CardInfo(SqlHelper.getString(cur, t_cardinfo.cardid));
					it.syncVersion = SqlHelper.getInt(cur, t_cardinfo.sync_count);
					it.timestamp = SqlHelper.getLong(cur, t_cardinfo.stamp);
					it.appId = SqlHelper.getString(cur, t_cardinfo.appid);
					it.defaultName = SqlHelper.getString(cur, t_cardinfo.default_name);
					it.cardLabel = SqlHelper.getString(cur, t_cardinfo.custom_name);
					it.cardIssuer = SqlHelper.getString(cur, t_cardinfo.sbmt_note);
					it.cardPhone = SqlHelper.getString(cur, t_cardinfo.sbmt_info);
					byte[] blob = SqlHelper.getBlob(cur, t_cardinfo.sbmt_data);
					// A null column becomes an empty string; bytes are decoded with the platform
					// default charset.
					it.summary = null == blob ? "" : new String(blob);
					list.add(it);
				} while (cur.moveToNext());
				return list.toArray(new CardInfo[list.size()]);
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
	
	void updateSyncCount(CardInfo... cards) {
		// Null or empty input returns without opening the database.
		if (cards != null && cards.length != 0) {
			SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				db.beginTransaction();
				try {
					SQLiteStatement update = db.compileStatement("UPDATE "
							+ t_cardinfo.class.getSimpleName()
							+ " SET " + t_cardinfo.sync_count.name() + "=?"
							+ " WHERE " + t_cardinfo.stamp.name() + "=?"
							+ " and " + t_cardinfo.cardid.name() + "=?");
					for (CardInfo it : cards){
						// A row rewritten by save after loadPending has a new stamp, so this
						// update matches nothing and that row stays at count 0.
						update.bindLong(1, it.syncVersion);
						update.bindLong(2, it.timestamp);
						update.bindString(3, it.getDataHex());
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
		SqlHelper.createTable(db, t_cardinfo.class);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change discards every stored card and recreates an empty table.
		SqlHelper.dropTable(db, t_cardinfo.class);
		onCreate(db);
	}
	
}
