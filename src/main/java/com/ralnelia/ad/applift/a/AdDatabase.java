/*
 * Caches ad rows, with their encoded icon image, in a local SQLite table that is looked up by
 * store id. The constructor opens the database at once through the parent's open(), which also
 * runs the CREATE TABLE statement. After that, insertAd, getByStoreId and deleteByStoreId use the
 * open handle, and release() closes it.
 */
package com.ralnelia.ad.applift.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralnelia.ad.applift.AdItem;

public class AdDatabase extends DatabaseHelper {

	private static final String[] createStatements = { "CREATE TABLE IF NOT EXISTS tb_ad("
		+ " _id integer primary key autoincrement,"
		+ " title VARCHAR(260) not null,"
		+ " lastupdate VARCHAR(30) not null,"
		+ " icon_url VARCHAR(260) not null,"
		+ " banner_url VARCHAR(260) not null,"
		
		+ " click_url VARCHAR(260) not null,"
		+ " store_id VARCHAR(100) not null,"
		+ " impression_url VARCHAR(100) not null,"
		+ " iconimage TEXT not null"
		
		+ ");" };
	
	/**
	 * Builds a new, already opened helper on each call rather than returning a shared one; with
	 * package x.y.shop the file is named shop_dbdb_ad_10.
	 */
	public static synchronized AdDatabase getInstance(final Context context) {
		return new AdDatabase(context, DatabaseHelper.buildDatabaseName(context, "db_ad_10"), createStatements);
	}

	public static synchronized void release(final AdDatabase db) {

		if (db != null) {
			db.close();
		}

	}

	public AdDatabase(Context context, String databaseName, String[] statements) {
		super(context, databaseName, statements);
		open();
	}
	
	public void deleteByStoreId(String storeId) {
	
		database.delete("tb_ad", "store_id = ?", new String[] {storeId});
	
	}
	
	/**
	 * Each call adds a new row, even when the store id is already stored; a null field breaks a
	 * not-null column, and then no row is added.
	 */
	public void insertAd(AdItem ad) {
		
		ContentValues values = new ContentValues();
		values.put("title", ad.title);
		values.put("lastupdate", ad.lastUpdate);
		values.put("icon_url", ad.iconUrl);
		values.put("banner_url", ad.bannerUrl);
		values.put("click_url", ad.clickUrl);
		values.put("store_id", ad.storeId);
		values.put("impression_url", ad.impressionUrl);
		values.put("iconimage", ad.getIconImage());
		
		database.insert("tb_ad", null, values);
	
	}
	
	public String getByStoreId(String storeId) {
		String iconImage = null;
		Cursor cursor = null;
		
		try {
			
			// The limit "1" keeps at most one row; with duplicates and no ordering, which one is
			// read is not fixed.
			cursor = database.query("tb_ad", AdItem.COLUMNS, "store_id = ?", new String[] {storeId}, null, null, null, "1");
			
			if (cursor != null && cursor.moveToFirst()) {
			
				// a row that cannot be read is silently skipped
				try {
					AdItem item = new AdItem(cursor);
					iconImage = item.getIconImage();
				} catch (Exception e) { }
				
			}
		
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) { }
			}
			
		}
		
		return iconImage;

	}

}
