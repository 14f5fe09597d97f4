/*
 * Holds the urls of a profile picture at four sizes as read from JSON, with a flag telling whether
 * the user has a picture of their own.
 */
package com.cybenex.prace.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * URLs of a profile picture in four sizes. Serializable because Contact holds one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PictureProfileUrls implements Serializable {

	/**
	 * Fixed, so that a Contact serialized into an Intent reads back with this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * True when the user has no picture of their own; the app then shows its bundled default.
	 */
	private boolean defaultPicture;

	/**
	 * Each of the four urls may be null, as for gateway and jid-only contacts, whose Contact keeps
	 * an empty instance.
	 */
	private String xlarge;

	private String large;

	private String medium;

	private String thumbnail;

	public boolean isDefaultPicture() {
		return defaultPicture;
	}

	public void setDefaultPicture(boolean defaultPicture) {
		this.defaultPicture = defaultPicture;
	}

	public String getXlarge() {
		return xlarge;
	}

	public void setXlarge(String xlarge) {
		this.xlarge = xlarge;
	}

	public String getLarge() {
		return large;
	}

	public void setLarge(String large) {
		this.large = large;
	}

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
