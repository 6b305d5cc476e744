/*
 * Opens a writable SQLite database for a subclass and sets up its schema by running the subclass's
 * statements on each open(), not through SQLiteOpenHelper's create and upgrade callbacks, which
 * are empty.
 */
package com.ralnelia.ad.applift.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static String buildDatabaseName(final Context context, final String versionTag) {
		String pkgName = context.getPackageName();
		// Keeps the last segment of the package name, so x.y.shop becomes shop_db, and then the
		// tag is appended.
		String databaseName = pkgName.substring(pkgName.lastIndexOf('.') + 1) + "_db";
		databaseName += versionTag;
		return databaseName;
	}

	protected Context context;
	protected SQLiteDatabase database;
	protected String[] statements;

	protected DatabaseHelper(final Context context, final String databaseName, String[] statements) {
		super(context, databaseName, null, 2);
		this.context = context;
		this.statements = statements;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		
	}

	private void executeStatements(SQLiteDatabase db) {

		if (statements == null) {
			return;
		}

		final int size = statements.length;
		for (int i = 0; i < size; i++) {

			try {
				// Each statement runs on every open, so it must be repeatable, as CREATE TABLE IF
				// NOT EXISTS is; a failing one is printed and the rest still run.
				db.execSQL(statements[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public boolean open() {

		try {
			this.database = this.getWritableDatabase();
			executeStatements(this.database);
		} catch (Exception e) {
			this.database = null;
		}

		return this.database != null;

	}

	@Override
	public synchronized void close() {

		super.close();

		try {
			this.database.close();
			this.database = null;
		} catch (Exception e) { }

	}

}
