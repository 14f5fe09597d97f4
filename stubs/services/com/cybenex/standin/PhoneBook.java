// Stand-in for Android's contacts provider (authority com.android.contacts, ContactsContract),
// which Robolectric lacks: the raw contacts and their data rows, kept in an in-memory SQLite
// database. Register it in a test with
// Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).
// - raw_contacts (RawContacts): _id, contact_id (no aggregation: each raw contact is its own
//   contact, contact_id = _id), account_name, account_type, sourceid, deleted.
// - data (Data): _id, raw_contact_id (must name a raw contact), mimetype, data1..data15. A query
//   of Data also gives the raw contact's columns (account_name, account_type, contact_id,
//   sourceid), as the provider's data view does.
// Both take query/insert/update/delete with the caller's selection and arguments, also by id
// (raw_contacts/N, data/N). Deleting raw contacts deletes their data. applyBatch runs in one
// transaction (back references resolved by ContentProvider). Unknown columns fail as in SQLite.
// openCursors() tells how many of the cursors handed out are still open.
package com.cybenex.standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

public class PhoneBook extends ContentProvider {

	private static final int RAW = 1, RAW_ID = 2, DATA = 3, DATA_ID = 4;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_ID);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
	}

	private SQLiteDatabase db;
	private final List<Cursor> handedOut = new ArrayList<>();

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(" TEXT");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL"
				+ " REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL" + data + ")");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, account_name, account_type, contact_id, sourceid"
				+ " FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id");
		return true;
	}

	/** The table of the uri, and the selection narrowed to the uri's id if it has one. */
	private static String[] target(Uri uri, String selection, boolean forQuery) {
		int match = URIS.match(uri);
		String table = match == RAW || match == RAW_ID ? "raw_contacts" : forQuery ? "view_data" : "data";
		switch (match) {
		case RAW:
		case DATA:
			return new String[] { table, selection };
		case RAW_ID:
		case DATA_ID:
			return new String[] { table, DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri)) };
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = target(uri, selection, true);
		Cursor c = db.query(t[0], projection, t[1], selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		synchronized (handedOut) {
			handedOut.add(c);
		}
		return c;
	}

	/** How many cursors query handed out are not closed yet (each one a caller left open holds its window). */
	public int openCursors() {
		synchronized (handedOut) {
			handedOut.removeIf(Cursor::isClosed);
			return handedOut.size();
		}
	}

	/**
	 * A single data row (data/N) gets null here; Android's contacts provider answers that row's
	 * mimetype.
	 */
	@Override
	public String getType(Uri uri) {
		switch (URIS.match(uri)) {
		case RAW:
			return RawContacts.CONTENT_TYPE;
		case RAW_ID:
			return RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return Data.CONTENT_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = URIS.match(uri);
		if (match != RAW && match != DATA)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		long id;
		if (match == RAW) {
			id = db.insertOrThrow("raw_contacts", null, values);
			ContentValues contact = new ContentValues();
			contact.put(RawContacts.CONTACT_ID, id);
			db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
		} else {
			Long raw = values.getAsLong(Data.RAW_CONTACT_ID);
			if (raw == null || DatabaseUtils.queryNumEntries(db, "raw_contacts", "_id = ?", new String[] { raw.toString() }) == 0)
				throw new IllegalArgumentException("No raw contact " + values.get(Data.RAW_CONTACT_ID));
			id = db.insertOrThrow("data", null, values);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * No dirty flag or version is kept, so an update leaves nothing for a sync adapter to see,
	 * unlike Android's contacts provider, which marks a changed raw contact dirty.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri, selection, false);
		int n = db.update(t[0], values, t[1], selectionArgs);
		if (n > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/**
	 * Rows are removed at once here, together with the raw contacts' data; for a caller that is
	 * not a sync adapter, Android's contacts provider instead sets deleted to 1 and leaves the
	 * rows for the sync adapter to purge.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri, selection, false);
		db.beginTransaction();
		try {
			if (t[0].equals("raw_contacts"))
				db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (t[1] == null ? "" : " WHERE " + t[1]) + ")",
						selectionArgs);
			int n = db.delete(t[0], t[1], selectionArgs);
			db.setTransactionSuccessful();
			if (n > 0)
				getContext().getContentResolver().notifyChange(uri, null);
			return n;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
