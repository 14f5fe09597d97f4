/*
 * Opens HTTP GET connections with fixed timeouts and decodes the response body into a Bitmap. open
 * is shared with ImageLoader, which reuses its connect and status check for downloads to disk.
 */
package com.cybenex.prace.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.androidannotations.annotations.EBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads pictures. Blocking: call it from a background thread.
 */
@EBean
public class ImageHelper {

	/**
	 * Timeouts in milliseconds: 15 s to connect and 30 s between reads.
	 */
	static final int CONNECT_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 30000;

	/**
	 * Downloads and decodes the picture at url.
	 *
	 * @throws IOException when the url is null or malformed, the request fails or does not answer
	 *         2xx, or the content is no picture
	 */
	public Bitmap getBitmap(String url) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			InputStream in = connection.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					throw new IOException("Not a picture: " + url);
				}
				return bitmap;
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Opens a GET on url and checks that it answers 2xx; the caller disconnects it.
	 */
	static HttpURLConnection open(String url) throws IOException {
		if (url == null) {
			throw new IOException("No url");
		}
		// A malformed url throws MalformedURLException, which is an IOException, so it reaches
		// callers like any other failure.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setInstanceFollowRedirects(true);
		// getResponseCode sends the request and waits for the status; a connection failure
		// surfaces here as an IOException.
		int code = connection.getResponseCode();
		// Integer division keeps only 2xx. For example, 204/100 = 2 passes, while 304 and 404 are
		// rejected. The connection is closed here because the caller never receives it.
		if (code / 100 != 2) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}
}
