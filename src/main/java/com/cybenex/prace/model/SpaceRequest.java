/*
 * Jackson writes the recipients, the addresses, the optional comment and the uploaded file urls as
 * one body, and ignores unknown properties when reading. Each of the three fields is a Set, so a
 * recipient, address or url picked twice is sent only once.
 */
package com.cybenex.prace.model;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request body sharing uploaded files with contacts and email addresses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpaceRequest {

	/**
	 * cybenexIds of the contacts to share with.
	 */
	private Set<String> cybenexIds;

	/**
	 * Addresses of people without an account.
	 */
	private Set<String> emails;

	/**
	 * Optional description; null when blank.
	 */
	private String comment;

	/**
	 * URLs of the uploaded files.
	 */
	private Set<String> fileUrls;

	public Set<String> getCybenexIds() {
		return cybenexIds;
	}

	public void setCybenexIds(Set<String> cybenexIds) {
		this.cybenexIds = cybenexIds;
	}

	public Set<String> getEmails() {
		return emails;
	}

	public void setEmails(Set<String> emails) {
		this.emails = emails;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Set<String> getFileUrls() {
		return fileUrls;
	}

	public void setFileUrls(Set<String> fileUrls) {
		this.fileUrls = fileUrls;
	}
}
