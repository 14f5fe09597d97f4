/*
 * Jackson writes the cybenexId of the person asked and the optional message as the body of a
 * friend request; unknown properties are ignored when reading.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request body of a friend request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Request {

	/**
	 * The person asked.
	 */
	private String cybenexId;

	/**
	 * Optional text shown with the request.
	 */
	private String message;

	public String getCybenexId() {
		return cybenexId;
	}

	public void setCybenexId(String cybenexId) {
		this.cybenexId = cybenexId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
