/*
 * Classifies files two ways: isImage by content type, and getMediaType by matching a lower-cased
 * extension against the fixed lists of the MediaType enum. The Uri form of isImage asks the
 * ContentResolver for a type first and falls back to the extension of the last path segment.
 */
package com.cybenex.prace.utils;

import android.content.Context;
import android.net.Uri;

import com.cybenex.prace.R;

import java.util.Locale;

/**
 * The kind of a file, from its content type or its file name extension.
 */
public final class MimeUtils {

	/**
	 * The kinds of file the app shows an icon for; resourceId is that icon.
	 */
	public enum MediaType {
		/**
		 * Extensions are lower case and are compared exactly with an extension already lower-cased
		 * by getMediaType. No extension appears in two types, so the order of the constants does
		 * not change any result.
		 */
		image(R.drawable.mimetype_image, "jpg", "jpeg", "png", "gif", "bmp", "webp"),
		video(R.drawable.mimetype_video, "mp4", "m4v", "3gp", "3gpp", "mkv", "webm", "avi", "mov", "mpg", "mpeg", "wmv", "flv"),
		audio(R.drawable.mimetype_audio, "mp3", "m4a", "aac", "wav", "ogg", "oga", "flac", "amr", "wma", "mid", "midi"),
		document(R.drawable.mimetype_document, "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp",
				"rtf", "txt", "csv");

		public final int resourceId;
		private final String[] extensions;

		MediaType(int resourceId, String... extensions) {
			this.resourceId = resourceId;
			this.extensions = extensions;
		}

		boolean hasExtension(String extension) {
			for (String e : extensions) {
				if (e.equals(extension)) {
					return true;
				}
			}
			return false;
		}
	}

	private MimeUtils() {
	}

	/**
	 * The media type of the file name's extension (case ignored); null when the name is null, has
	 * no extension or an unknown one.
	 */
	public static MediaType getMediaType(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		// Example: "photo." ends with the dot and "README" has none, so both give null. "a.tar.gz"
		// checks only "gz", which no type lists.
		if (dot < 0 || dot == fileName.length() - 1) {
			return null;
		}
		// Locale.US keeps the lower-casing independent of the device language, so "JPG" always
		// becomes "jpg".
		String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
		for (MediaType type : MediaType.values()) {
			if (type.hasExtension(extension)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * True for an image/* content type (case ignored).
	 */
	public static boolean isImage(String contentType) {
		// Trimming and lower-casing make " Image/PNG" count as an image.
		return contentType != null && contentType.trim().toLowerCase(Locale.US).startsWith("image/");
	}

	/**
	 * True when the ContentResolver gives the Uri an image type or, when it knows no type, when the
	 * Uri's last path segment has an image extension.
	 */
	public static boolean isImage(Context context, Uri uri) {
		if (uri == null) {
			return false;
		}
		String type = null;
		try {
			type = context.getContentResolver().getType(uri);
		} catch (RuntimeException e) {
			// an unknown provider: fall back to the name
		}
		if (type != null) {
			return isImage(type);
		}
		// Example: a Uri ending in "IMG_1.JPG" with no known type counts as an image.
		return getMediaType(uri.getLastPathSegment()) == MediaType.image;
	}
}
