/*
 * Wraps SQLiteOpenHelper at schema version 2, with create and upgrade hooks that do nothing.
 * Instead, open() gets a writable database and runs the given CREATE statements every time,
 * skipping any that fail. The other helpers run SQL, query, delete and count on that handle and
 * swallow errors, returning false, null or 0. close() releases both the helper and the handle.
 */
package com.ralnelia.gkbd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDatabase extends SQLiteOpenHelper {
	protected Context context;
	protected SQLiteDatabase database;
	protected String[] createSql;
	public static String escapeSql(String in) {
		// Doubles single quotes so the value can sit inside a quoted SQL literal.
		return in.replaceAll("'", "''");
	}
	public static String tableName(Context ctx,String table) {
		 String packageName = ctx.getPackageName();
		 int idx = packageName.lastIndexOf('.');
		 // Uses the last package segment, so package a.b.kbd with table lang gives kbd_dblang.
		 return packageName.substring(idx+1)+"_db"+table;
	}
	protected BaseDatabase(Context ctx,String file,
			String tablesSQL[]) {
		super(ctx, file, null, 2);
		context = ctx;
		createSql = tablesSQL;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	private void createTables(SQLiteDatabase db) {
		if(createSql==null) return;
		
		for(String item:createSql) {
			try {
				db.execSQL(item);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public boolean open() {
		try {
			database = getWritableDatabase();
			createTables(database);
		} catch(Exception ex) {
			database = null;
		}
		return database != null;
	}
	public boolean isOpen() {
		return database != null;
	}
	public boolean execSql(String sql) {
		try {
			database.execSQL(sql);
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	public Cursor query(String table,String[]colNames,String where,String orderBy) {
		try {
			Cursor cursor = database.query(table, colNames, where, null, null, null,orderBy);
			// The returned cursor is already on its first row, so callers read it without moving
			// and must close it themselves.
			cursor.moveToFirst();
			return cursor;
		} catch(Exception ex) {
		}
		return null;
	}
	public void delete(String table,String where) {
		try {
			database.delete(table,where, null);
		} catch(Exception ex) {
		}
	}
	public int count(String table,String where) {
		int count=0;
		try {
			String cols[] = new String[]{"count(*) as cnt"};
		
			Cursor cursor = database.query(table,cols, where, null, null, null,null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		} catch(Exception ex) {
		}
		return count;
	}
	@Override
	public synchronized void close() {
		super.close();
		try {
			database.close();
			database = null;
		} catch(Exception ex) {
		}
	}
}
