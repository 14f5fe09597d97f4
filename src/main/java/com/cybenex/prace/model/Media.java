/*
 * Holds one media item read from JSON: its identity (id and hash), its file name and type, three
 * image renditions with their widths and urls, the sender, and the list of sharings. The id orders
 * the gallery pages, and the widths let a caller pick the smallest rendition that is wide enough
 * for a view. The sharings list is never null, so callers can iterate over it or add to it without
 * checks.
 */
package com.cybenex.prace.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A gallery or document item. The three renditions are ordered by width: widthSmall, widthMedium,
 * then width for the full url. Width and height may be zero or negative when unknown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Media {

	/**
	 * The paging cursor of the gallery.
	 */
	private long id;

	private String hash;

	private String fileName;

	private String contentType;

	private int width;

	private int height;

	/**
	 * Width of the urlSmall rendition; 0 when the JSON lacks it.
	 */
	private int widthSmall;

	/**
	 * Width of the urlMedium rendition; 0 when the JSON lacks it.
	 */
	private int widthMedium;

	private String url;

	private String urlSmall;

	private String urlMedium;

	/**
	 * cybenexId of the sender.
	 */
	private String sender;

	/**
	 * One entry per contact the media is shared with; mutable and never null.
	 */
	private List<Sharing> sharings = new ArrayList<Sharing>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidthSmall() {
		return widthSmall;
	}

	public void setWidthSmall(int widthSmall) {
		this.widthSmall = widthSmall;
	}

	public int getWidthMedium() {
		return widthMedium;
	}

	public void setWidthMedium(int widthMedium) {
		this.widthMedium = widthMedium;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlSmall() {
		return urlSmall;
	}

	public void setUrlSmall(String urlSmall) {
		this.urlSmall = urlSmall;
	}

	public String getUrlMedium() {
		return urlMedium;
	}

	public void setUrlMedium(String urlMedium) {
		this.urlMedium = urlMedium;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Returns the live list, so changes made by the caller change this Media.
	 */
	public List<Sharing> getSharings() {
		return sharings;
	}

	/**
	 * Null is stored as an empty list.
	 */
	public void setSharings(List<Sharing> sharings) {
		// Keeps the never-null rule when JSON sends null for sharings or when a caller passes
		// null.
		this.sharings = sharings == null ? new ArrayList<Sharing>() : sharings;
	}
}
