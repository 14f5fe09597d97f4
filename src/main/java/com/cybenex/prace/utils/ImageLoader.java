/*
 * Loads images asynchronously with a two-level source: the filecache table maps each url to a file
 * under cache/images, and a miss or a vanished file leads to a download. displayImage records
 * which url each view waits for and runs loadBitmap on a shared pool of three threads. The result
 * is posted back to the main thread and applied only if the view still wants that url. download
 * writes to a temp file, renames it to the MD5 name of the url, and inserts a row expiring
 * CACHE_DURATION later. A file that fails to decode is deleted together with its row.
 */
package com.cybenex.prace.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.cybenex.prace.model.FileCache;
import com.cybenex.prace.model.dao.FileCacheDao;
import com.cybenex.prace.model.dao.FileCacheDao_;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures from urls in ImageViews. A picture is downloaded in the background into the
 * app's cache folder and the url is recorded with its file and an expiry in the filecache table
 * (FileCacheDao); until it expires the file is used instead of the network.
 */
public class ImageLoader {

	/** How long a downloaded picture is used before it is downloaded again. */
	static final long CACHE_DURATION = DateUtils.DAY_IN_MILLIS;

	private static final String TAG = "Cybenex";
	/**
	 * Static, so all loaders share it: at most three loads run at once, and the rest wait in its
	 * queue.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	private final Context mContext;
	private final File mCacheDir;
	/**
	 * Posts results to the main thread, where ImageView may be touched.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The url each view waits for; a view reused for another url ignores the older result. */
	private final Map<ImageView, String> mPending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		// The application context is kept so a loader does not hold on to an activity.
		mContext = context.getApplicationContext();
		mCacheDir = new File(mContext.getCacheDir(), "images");
	}

	/**
	 * Loads the picture at url in the background and sets it on imageView. The view keeps its
	 * current drawable while loading, and when the picture cannot be loaded.
	 */
	public void displayImage(final String url, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (TextUtils.isEmpty(url)) {
			// Dropping the entry makes any load still running for this view get ignored when it
			// ends.
			mPending.remove(imageView);
			return;
		}
		mPending.put(imageView, url);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Example: a recycled row asks for A, then for B. If A finishes last,
						// mPending holds B, so A's bitmap is discarded.
						if (url.equals(mPending.get(imageView))) {
							mPending.remove(imageView);
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		});
	}

	private static FileCacheDao getDao(Context context) {
		// The DAO is a singleton that opens the database on first use, here off the main thread;
		// the lock keeps the worker threads from building it twice.
		synchronized (ImageLoader.class) {
			return FileCacheDao_.getInstance_(context);
		}
	}

	/**
	 * The picture from the cache, else from the network; null when neither works.
	 */
	Bitmap loadBitmap(String url) {
		FileCacheDao dao = getDao(mContext);
		File file = null;
		String path = dao.findPathByUrl(url);
		if (path != null) {
			file = new File(path);
			// A row whose file is no longer there is removed, and the picture is fetched again.
			if (!file.isFile()) {
				dao.deleteByUrl(url);
				file = null;
			}
		}
		if (file == null) {
			file = download(url, dao);
			if (file == null) {
				return null;
			}
		}
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Decoding is sampled against the screen's pixel size, so a large picture is scaled down
		// to about the screen instead of being loaded whole.
		Bitmap bitmap = AndroidUtils.decodeSampledBitmapInternal(file.getAbsolutePath(), metrics.widthPixels,
				metrics.heightPixels);
		if (bitmap == null) {
			Log.d(TAG, "ImageLoader: not a picture " + url);
			dao.deleteByUrl(url);
			// Both the row and the file go, so the next call downloads again instead of rereading
			// the same bad file.
			file.delete();
		}
		return bitmap;
	}

	/**
	 * Downloads url into the cache folder and records it; null on failure.
	 */
	private File download(String url, FileCacheDao dao) {
		File tmp = null;
		HttpURLConnection connection = null;
		try {
			connection = ImageHelper.open(url);
			// The folder is created on the first download.
			if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
				throw new IOException("Cannot create " + mCacheDir);
			}
			// Written aside first, so a file in the cache is always complete.
			tmp = File.createTempFile("img", ".tmp", mCacheDir);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				AndroidUtils.copy(in, out);
			} finally {
				AndroidUtils.closeQuietly(in);
				AndroidUtils.closeQuietly(out);
			}
			// The same url always maps to the same file name, so a new download takes the old
			// file's place. The old file is removed first so the rename has a free target.
			File file = new File(mCacheDir, fileNameFor(url));
			if (file.exists()) {
				file.delete();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("Cannot rename " + tmp + " to " + file);
			}
			// Cleared after a successful rename so the finally block does not delete the cached
			// file. If the rename fails, the temp file is deleted there.
			tmp = null;

			FileCache entry = new FileCache();
			entry.setUrl(url);
			entry.setPath(file.getAbsolutePath());
			entry.setExpiresIn(System.currentTimeMillis() + CACHE_DURATION);
			// The table keeps one row per url: an older row, expired or not, is replaced.
			dao.insert(entry);
			return file;
		} catch (IOException e) {
			Log.d(TAG, "ImageLoader: cannot download " + url + ": " + e);
			// The null return makes loadBitmap return null, so the view keeps its current
			// drawable.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	/**
	 * A file name unique to the url: the hex MD5 of it.
	 */
	static String fileNameFor(String url) {
		try {
			// MD5 gives 16 bytes, written as 32 hex characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask prints each byte unsigned: byte -1 becomes 255, written "ff", not a
				// negative number.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return Integer.toHexString(url.hashCode());
		} catch (IOException e) {
			// getBytes reports an unknown charset with UnsupportedEncodingException, an
			// IOException, caught here.
			return Integer.toHexString(url.hashCode());
		}
	}
}
