/*
 * Jackson writes the current password and the new one together as the JSON body of the password
 * change; unknown properties are ignored when reading.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request body of the password change.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Passwords {

	private String oldPassword;

	private String newPassword;

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
