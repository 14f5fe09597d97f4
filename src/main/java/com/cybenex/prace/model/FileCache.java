/*
 * Holds one row of the file cache in memory: a remote url, the local path of its downloaded copy,
 * and the time after which that copy is stale.
 */
package com.cybenex.prace.model;

/**
 * A row of the file cache table: a downloaded url and the local file holding it (not JSON).
 */
public class FileCache {

	private String url;

	private String path;

	/**
	 * Absolute expiry time in epoch milliseconds; 0 or less means the entry never expires.
	 */
	private long expiresIn;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	@Override
	public String toString() {
		// Used for logging. It prints all three fields, and shows url and path as null when they
		// are unset.
		return "FileCache{url=" + url + ", path=" + path + ", expiresIn=" + expiresIn + "}";
	}
}
