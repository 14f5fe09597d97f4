// Stand-in for Android's media provider (authority "media", MediaStore), which Robolectric does not
// have. A test registers it: Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
// It keeps one table of media files: a scanned file (MediaStore.scanFile, the "scan_file" call that
// Android makes before an old-SDK app's camera intent, and that a test makes to put a picture in
// the gallery) or an inserted one (MediaStore.Images.Media.insertImage: a new file in the public
// Pictures folder, written through openFile) gets a row and a content Uri,
// content://media/external/images/media/ID (file/ID for files that are not images); a query for
// that Uri answers its _id, _data (the file's path), _display_name and mime_type, a query for a
// collection its rows (images/media the images; no selection applied). update and delete act on the
// row (delete removes an inserted file).
package com.cybenex.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

	private static final String[] COLUMNS = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE };

	private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
	private long lastId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method) || arg == null)
			return null;
		File file = new File(arg);
		Uri uri = null;
		for (Map.Entry<Long, ContentValues> row : rows.entrySet())
			if (file.getAbsolutePath().equals(row.getValue().getAsString(MediaStore.MediaColumns.DATA)))
				uri = uri(row.getKey(), row.getValue());
		if (uri == null && file.isFile()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
			uri = add(values);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		String type = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		if (type == null)
			row.put(MediaStore.MediaColumns.MIME_TYPE, type = "image/jpeg");
		if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
			String extension = type.equals("image/png") ? "png" : type.equals("image/jpeg") ? "jpg" : null;
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			String base = name == null ? "Image" : name;
			File file = new File(dir, base + (extension == null ? "" : "." + extension));
			for (int n = 1; file.exists(); n++)
				file = new File(dir, base + " (" + n + ")" + (extension == null ? "" : "." + extension));
			try {
				file.createNewFile();
			} catch (IOException e) {
				return null;
			}
			row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			row.put("inserted", true);
		}
		if (name == null)
			row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(row.getAsString(MediaStore.MediaColumns.DATA)).getName());
		return add(row);
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = row(uri);
		if (row == null)
			throw new FileNotFoundException("No media " + uri);
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * Selection, its arguments and sortOrder are ignored here, and a collection Uri returns every
	 * row in insertion order (images/ only narrows it to image MIME types), whereas Android's
	 * media provider filters and sorts by them.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		List<Long> ids = new ArrayList<>();
		if (row(uri) != null)
			ids.add(ContentUris.parseId(uri));
		else if (!isItem(uri))
			for (Map.Entry<Long, ContentValues> row : rows.entrySet())
				if (!uri.getPath().contains("/images/") || isImage(row.getValue()))
					ids.add(row.getKey());
		for (long id : ids) {
			ContentValues row = rows.get(id);
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = columns[i].equals(MediaStore.MediaColumns._ID) ? id : row.get(columns[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	/**
	 * Only an item Uri gets a type here; a collection Uri gives null, while Android's media
	 * provider answers a directory type for it.
	 */
	@Override
	public synchronized String getType(Uri uri) {
		ContentValues row = row(uri);
		return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	/**
	 * Only an item Uri is updated and the selection is ignored, so a collection Uri changes
	 * nothing and returns 0, unlike Android's provider, which updates the rows the selection
	 * matches.
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		ContentValues row = row(uri);
		if (row == null)
			return 0;
		row.putAll(values);
		return 1;
	}

	/**
	 * As in update, only an item Uri removes a row; Android's provider would delete every row a
	 * collection Uri's selection matches.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		ContentValues row = row(uri);
		if (row == null)
			return 0;
		if (Boolean.TRUE.equals(row.getAsBoolean("inserted")))
			new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
		rows.remove(ContentUris.parseId(uri));
		return 1;
	}

	private Uri add(ContentValues row) {
		rows.put(++lastId, row);
		return uri(lastId, row);
	}

	private static Uri uri(long id, ContentValues row) {
		Uri base = isImage(row) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
		return ContentUris.withAppendedId(base, id);
	}

	private static boolean isImage(ContentValues row) {
		String type = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		return type != null && type.startsWith("image/");
	}

	private ContentValues row(Uri uri) {
		return isItem(uri) ? rows.get(ContentUris.parseId(uri)) : null;
	}

	private static boolean isItem(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+");
	}

	private static String mimeType(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
	}
}
