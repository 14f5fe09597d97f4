/*
 * Keeps one SQLiteOpenHelper for the process as a singleton bean and hands out the database
 * through it. The helper creates both tables on first open and rebuilds them when the version
 * rises.
 */
package com.cybenex.prace.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The one handle on the app's database (CybenexDb), shared by the DAOs.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DbAdapter {

	/**
	 * Injected by AndroidAnnotations; for a singleton bean this is the application context.
	 */
	@RootContext
	Context context;

	private DbHelper dbHelper;

	/**
	 * Opens the database, creating it on first use. With writable false the database is still
	 * writable, except when the disk cannot be written to (SQLiteOpenHelper.getReadableDatabase);
	 * the DAOs write through it.
	 */
	public synchronized SQLiteDatabase open(boolean writable) {
		// The helper is created on the first call rather than at injection. The method is
		// synchronized so that two threads never build two helpers.
		if (dbHelper == null) {
			dbHelper = new DbHelper(context);
		}
		// SQLiteOpenHelper returns the same cached database on later calls, so all callers share
		// one connection.
		return writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
	}

	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, CybenexDb.DATABASE_NAME, null, CybenexDb.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the database file does not exist yet.
			db.execSQL(CybenexDb.Contacts.CREATE);
			db.execSQL(CybenexDb.FileCache.CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Both tables only cache server data, so they are rebuilt empty.
			Log.d("Cybenex", "Upgrading database from " + oldVersion + " to " + newVersion);
			db.execSQL("DROP TABLE IF EXISTS " + CybenexDb.Contacts.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CybenexDb.FileCache.TABLE);
			// Recreates both tables right after the drops, within the same upgrade.
			onCreate(db);
		}
	}
}
