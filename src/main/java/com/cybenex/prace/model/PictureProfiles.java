/*
 * Holds decoded bitmaps of the user's profile picture in the same four sizes that
 * PictureProfileUrls names. Nothing here sets them, so any of them may be null.
 */
package com.cybenex.prace.model;

import android.graphics.Bitmap;

/**
 * The user's profile picture in four sizes, held in memory (not JSON).
 */
public class PictureProfiles {

	private Bitmap xlarge;

	private Bitmap large;

	private Bitmap medium;

	private Bitmap thumbnail;

	public Bitmap getXlarge() {
		return xlarge;
	}

	public void setXlarge(Bitmap xlarge) {
		this.xlarge = xlarge;
	}

	public Bitmap getLarge() {
		return large;
	}

	public void setLarge(Bitmap large) {
		this.large = large;
	}

	public Bitmap getMedium() {
		return medium;
	}

	public void setMedium(Bitmap medium) {
		this.medium = medium;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
