/*
 * Gathers stateless static helpers used by the screens. Each picker method starts an activity for
 * result with one of three request codes. When the result comes back, requestFileActivityResult
 * turns it into a Uri, and getPath, getFilename and getFile turn that Uri into a path, a name or a
 * readable File; getFile copies the content into the cache folder when there is no path. The
 * picture helpers read image bounds, decode a downsampled bitmap, and turn a file or a bitmap into
 * Base64 text for JSON bodies. The rest covers the keyboard, dp conversion, time text, the device
 * id and the foreground check.
 */
package com.cybenex.prace.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: keyboard, dimensions, the file pickers and the Uris they
 * return, Base64 of pictures, device id and foreground state.
 */
public final class AndroidUtils {

	/**
	 * Request codes of the pickers. The results come back to the Activity passed to the picker,
	 * and MenuActivity.onActivityResult forwards exactly these codes to its content fragment.
	 */
	public static final int REQUEST_IMAGE_FROM_CAMERA = 100;
	public static final int REQUEST_IMAGE_FROM_GALLERY = 400;
	public static final int REQUEST_FILE_FROM_BROWSER = 902;

	/**
	 * Log tag for every message written here.
	 */
	private static final String TAG = "Cybenex";

	/**
	 * Receives the outcome of requestFileActivityResult; exactly one of its two methods is called
	 * per call.
	 */
	public interface OnRequestFileActivityResultListener {
		void onSuccess(Uri uri);

		void onFailed();
	}

	private AndroidUtils() {
	}

	/**
	 * Scales dp by the screen density and rounds to the nearest pixel. At density 1.5, 10 dp gives
	 * 15 px, and 3 dp gives 4.5, which rounds to 5.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static void hideKeyboard(Activity activity) {
		// The window token of any view in the window is enough to hide the keyboard. The focused
		// view is preferred, and the decor view is the fallback.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		// Guards against a missing service or view; in that case nothing happens.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without the service there is nothing to show.
		if (imm == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// With no focused view, showSoftInput has no target, so the keyboard is toggled for
			// the whole window instead.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	// ----------------------------- pickers -----------------------------

	/**
	 * Opens the gallery. The result arrives in activity.onActivityResult with
	 * {@link #REQUEST_IMAGE_FROM_GALLERY}, a content Uri of the MediaStore as data.
	 */
	public static void getImageFromGallery(Activity activity) {
		// ACTION_PICK on the external images collection offers only images.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startForResult(activity, intent, REQUEST_IMAGE_FROM_GALLERY);
	}

	/**
	 * Opens the camera, which writes the picture into a new file of the public Pictures folder.
	 * The result arrives with {@link #REQUEST_IMAGE_FROM_CAMERA} and usually no data, so the caller
	 * keeps the returned Uri and hands it to {@link #requestFileActivityResult}.
	 *
	 * @return the file Uri the camera writes into, null when no camera or folder is available
	 */
	public static Uri getImageFromCamera(Activity activity) {
		// A Cybenex subfolder of the shared Pictures folder, so the photos stay there after the
		// app is removed.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cybenex");
		// isDirectory is checked first, so an existing folder is used as it is; mkdirs also builds
		// any missing parent folders.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "getImageFromCamera: cannot create " + dir);
			return null;
		}
		// Time to the second, formatted in Locale.US so the digits stay ASCII whatever the device
		// language.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		Uri uri = Uri.fromFile(new File(dir, name));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full picture to this Uri instead of returning a
		// small bitmap in the result data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// The Uri is returned only when the camera activity actually started, so a caller that
		// gets null has no result to wait for.
		return startForResult(activity, intent, REQUEST_IMAGE_FROM_CAMERA) ? uri : null;
	}

	/**
	 * Opens a file browser for any openable file. The result arrives with
	 * {@link #REQUEST_FILE_FROM_BROWSER}, the picked Uri as data.
	 */
	public static void getFileFromBrowser(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Accepts any MIME type. CATEGORY_OPENABLE limits the choice to content that can be opened
		// as a stream, which getFile needs.
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startForResult(activity, intent, REQUEST_FILE_FROM_BROWSER);
	}

	/**
	 * Returns true when the activity started. Returns false when no installed app handles the
	 * intent; that case is logged rather than thrown.
	 */
	private static boolean startForResult(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No activity for " + intent.getAction(), e);
			return false;
		}
	}

	/**
	 * Reads the result of one of the pickers. On RESULT_OK for the gallery or the file browser the
	 * Uri is data.getData(); for the camera it is pendingFileUri, the Uri getImageFromCamera
	 * returned. Every other case (cancelled, no Uri, or a request code that is not a picker's)
	 * calls onFailed.
	 */
	public static void requestFileActivityResult(int requestCode, int resultCode, Intent data, Uri pendingFileUri,
			OnRequestFileActivityResultListener listener) {
		// Stays null unless a success case sets it, so every other path ends in onFailed.
		Uri uri = null;
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_IMAGE_FROM_CAMERA:
					// data is not read here, as the camera usually returns none when EXTRA_OUTPUT
					// is set.
					uri = pendingFileUri;
					break;
				case REQUEST_IMAGE_FROM_GALLERY:
				case REQUEST_FILE_FROM_BROWSER:
					// A null data Intent counts as no Uri.
					uri = data != null ? data.getData() : null;
					break;
				default:
					break;
			}
		}
		// listener must not be null. It is called synchronously, before this method returns.
		if (uri != null) {
			listener.onSuccess(uri);
		} else {
			listener.onFailed();
		}
	}

	// ----------------------------- Uris and files -----------------------------

	/**
	 * The file system path of a file:// Uri, or of a content:// Uri through its MediaStore DATA
	 * column; null when the Uri is null or the path cannot be found.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A Uri with no scheme is treated as a plain path, like a file Uri: "/sdcard/a.jpg" gives
		// "/sdcard/a.jpg".
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// Only providers backed by real files fill DATA. For the others, queryString returns
			// null, and so does this method.
			return queryString(context, uri, MediaStore.MediaColumns.DATA);
		}
		// Any other scheme, such as http, has no local path.
		return null;
	}

	/**
	 * The display name of a content Uri, otherwise the last segment of the Uri's path.
	 */
	public static String getFilename(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String name = null;
		// Only content Uris are queried; file Uris go straight to the last path segment.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
			if (TextUtils.isEmpty(name)) {
				// When the provider gives no display name, falls back to the file name from the
				// DATA path.
				String path = getPath(context, uri);
				if (path != null) {
					name = new File(path).getName();
				}
			}
		}
		// Last resort for every scheme; for a content Uri ending in /media/42 it gives "42".
		if (TextUtils.isEmpty(name)) {
			name = uri.getLastPathSegment();
		}
		return name;
	}

	/**
	 * The file behind the Uri (see {@link #getPath}). When there is no path and copyIfNoPath is
	 * true, the content is copied into the cache folder and that copy is returned; otherwise null.
	 */
	public static File getFile(Context context, Uri uri, boolean copyIfNoPath) {
		// A found path is returned as a File without checking that the file exists or can be read.
		String path = getPath(context, uri);
		if (path != null) {
			return new File(path);
		}
		// Without copyIfNoPath, or with a null Uri, a Uri that has no path gives null.
		if (!copyIfNoPath || uri == null) {
			return null;
		}
		String name = getFilename(context, uri);
		// new File(name).getName() strips any folder part that a provider puts in the display
		// name; with no name, the copy is called upload.tmp. A later copy with the same name
		// overwrites this one in the cache folder.
		File copy = new File(context.getCacheDir(), TextUtils.isEmpty(name) ? "upload.tmp" : new File(name).getName());
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			// openInputStream may return null for some providers; in that case nothing is written.
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(copy);
			copy(in, out);
			return copy;
		} catch (IOException e) {
			Log.e(TAG, "getFile: cannot copy " + uri, e);
			return null;
		} finally {
			// Both streams are closed on every path, including the early return; closeQuietly
			// skips whichever one is still null.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static String queryString(Context context, Uri uri, String column) {
		Cursor cursor = null;
		try {
			// Asks only for the one column and reads only the first row.
			cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				// getColumnIndex gives -1 when the provider left the column out. A null cell also
				// ends in null.
				if (index >= 0 && !cursor.isNull(index)) {
					return cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			// Providers that do not know the column throw IllegalArgumentException.
			Log.d(TAG, "No " + column + " for " + uri + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached when there is no row, no column, a null value, or an exception.
		return null;
	}

	// ----------------------------- pictures -----------------------------

	/**
	 * The width and height of the image file, without decoding it; (0, 0) when it is no readable
	 * image.
	 */
	public static Point getImgSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
		// decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// outWidth and outHeight are -1 when decoding fails, so clamping turns a failure into (0,
		// 0).
		return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
	}

	/**
	 * Decodes the image file subsampled by a power of two, so that it is not much larger than
	 * reqWidth x reqHeight; null when the file is no readable image.
	 */
	public static Bitmap decodeSampledBitmapInternal(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Example: a 4000 x 3000 photo asked for at 1000 x 700. Halving gives 2000 x 1500, which
		// fits, and again 1000 x 750, which fits; 500 x 375 does not. So sampleSize is 4 and the
		// bitmap is 1000 x 750.
		int sampleSize = 1;
		// A zero or negative request skips sampling and decodes the full image.
		if (reqWidth > 0 && reqHeight > 0) {
			// The largest power of two that keeps both sides at least as large as requested.
			while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		// Switches from the bounds pass to the real decode, reusing the same options object to
		// carry the sample size.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The file's bytes in Base64, without line breaks.
	 */
	public static String encodeBase64(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// Sized from the file length so the buffer does not have to regrow, with a floor of 32
			// bytes for an empty file.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 32));
			copy(in, out);
			// NO_WRAP leaves out the line breaks that Base64.DEFAULT would add every 76
			// characters.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * The bitmap compressed as JPEG, in Base64 without line breaks.
	 *
	 * @throws IllegalArgumentException when bitmap is null (the file could not be decoded)
	 */
	public static String encodeBase64(Bitmap bitmap) {
		// Checked up front, so a failed decode from decodeSampledBitmapInternal fails here with a
		// clear message.
		if (bitmap == null) {
			throw new IllegalArgumentException("No bitmap to encode");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90 of 100. Any transparency is lost, as JPEG has no alpha channel.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	// ----------------------------- misc -----------------------------

	/**
	 * A short text for the time of date: relative ("5 min. ago", "2 days ago") when full is false,
	 * the date and time when full is true. Empty for a null date.
	 */
	public static String computeTimeInfo(Resources res, Date date, boolean full) {
		if (date == null) {
			return "";
		}
		if (full) {
			// Formats in the locale of the given resources, or in the device default when that
			// locale is null.
			Locale locale = res.getConfiguration().locale;
			if (locale == null) {
				locale = Locale.getDefault();
			}
			// Medium date with short time, so seconds are left out.
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(date);
		}
		// The resolution is whole minutes, so a date less than a minute ago reads as 0 minutes
		// ago, and a future date reads with "in".
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * A stable id of this device (Settings.Secure.ANDROID_ID).
	 */
	public static String getDeviceId(Context context) {
		// Read from the system settings; the same app on the same device gets the same value
		// across launches.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * True when the app's process is in the foreground, that is one of its activities is visible.
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Both the service and the process list may be null; either case answers false.
		List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Matches only the process named exactly after the package, so a process of the app
			// with a suffix such as ":remote" does not count.
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& packageName.equals(process.processName)) {
				return true;
			}
		}
		return false;
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads in 8 KB chunks until read returns -1. Neither stream is closed here; that is left
		// to the caller.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Flushed so that a buffered output holds all the bytes before the caller closes it or
		// reads from it.
		out.flush();
	}

	/**
	 * Ignores null and any IOException from close, so it can run in finally blocks without
	 * replacing the first error.
	 */
	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
