/*
 * Body sent when posting a comment, naming the text, the file it concerns and the space shared
 * with the contact, written out by Jackson through the getters.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request body of a comment on a shared file, in the space shared with one contact.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentPostRequest {

	private String content;

	private String fileHash;

	/**
	 * The hash of the space shared with the contact (Contact.getHash()).
	 */
	private String spaceHash;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public String getSpaceHash() {
		return spaceHash;
	}

	public void setSpaceHash(String spaceHash) {
		this.spaceHash = spaceHash;
	}

	/**
	 * Lists all three fields for logging, with the content included in full.
	 */
	@Override
	public String toString() {
		return "CommentPostRequest{fileHash=" + fileHash + ", spaceHash=" + spaceHash + ", content=" + content + "}";
	}
}
