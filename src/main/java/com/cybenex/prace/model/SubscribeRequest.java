/*
 * Jackson writes the new user's first and last name, email, password and optional picture as the
 * JSON body of the account creation. Unknown properties are ignored when reading, and nothing here
 * checks the values before they are sent.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request body of the account creation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscribeRequest {

	private String firstName;

	private String lastName;

	private String email;

	private String password;

	/**
	 * A data URI, "data:image/jpeg;base64,...", or null without a picture.
	 */
	private String profilePicture;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}
}
