/*
 * Carries the server's answer to a contacts request: the list of contacts, and an error state that
 * either comes from the server or is set locally by the app.
 */
package com.cybenex.prace.model;

import java.util.ArrayList;

import com.cybenex.prace.api.Response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactsInfoResponse extends Response {

	/**
	 * Set by the app itself on a network failure, or sent by the server.
	 */
	private String errorMessage;

	/**
	 * May be null.
	 */
	private ArrayList<Contact> contactInfos;

	/**
	 * True when errorMessage is set, or when error is true or an error list. A missing error
	 * counts as no error.
	 */
	@Override
	public boolean hasErrors() {
		// The null check on getError comes first, so super.hasErrors is only asked when an error
		// value exists. A set errorMessage is enough on its own to report failure.
		return errorMessage != null || (getError() != null && super.hasErrors());
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public ArrayList<Contact> getContactInfos() {
		return contactInfos;
	}

	public void setContactInfos(ArrayList<Contact> contactInfos) {
		this.contactInfos = contactInfos;
	}
}
