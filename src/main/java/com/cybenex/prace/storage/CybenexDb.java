/*
 * Names the database, its version and its two tables with their columns, and holds the CREATE
 * statements that DbAdapter runs. The statements are package-private, so only the storage package
 * reaches them.
 */
package com.cybenex.prace.storage;

/**
 * The schema of the app's database, opened through DbAdapter.
 */
public final class CybenexDb {

	public static final String DATABASE_NAME = "cybenex.db";
	/**
	 * Raising this makes DbAdapter drop both tables and rebuild them empty.
	 */
	public static final int DATABASE_VERSION = 1;

	private CybenexDb() {
	}

	/**
	 * Contacts and the space they share with the user (ContactDao).
	 */
	public static final class Contacts {
		public static final String TABLE = "contacts";
		public static final String CYBENEX_ID = "cybenexId";
		public static final String SPACE_HASH = "spaceHash";
		/**
		 * Projection for queries that read every column.
		 */
		public static final String[] COLUMNS = { CYBENEX_ID, SPACE_HASH };

		/**
		 * There is no key or unique rule, and both columns accept null, so the same cybenexId can
		 * be inserted more than once.
		 */
		static final String CREATE = "CREATE TABLE " + TABLE + " ("
				+ CYBENEX_ID + " TEXT, "
				+ SPACE_HASH + " TEXT)";

		private Contacts() {
		}
	}

	/**
	 * Downloaded files by url (FileCacheDao). expiresIn is an absolute time in milliseconds, 0 or
	 * less for never. A url has one row at most: inserting it again replaces the row.
	 */
	public static final class FileCache {
		public static final String TABLE = "filecache";
		public static final String URL = "url";
		public static final String PATH = "path";
		public static final String EXPIRES_IN = "expiresIn";
		public static final String[] COLUMNS = { URL, PATH, EXPIRES_IN };

		static final String CREATE = "CREATE TABLE " + TABLE + " ("
				+ URL + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
				+ PATH + " TEXT, "
				+ EXPIRES_IN + " INTEGER NOT NULL DEFAULT 0)";

		private FileCache() {
		}
	}
}
