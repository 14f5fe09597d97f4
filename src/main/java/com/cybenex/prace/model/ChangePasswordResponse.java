/*
 * Change-password answer read by Jackson with unknown fields ignored; errorMsg carries the
 * backend's message, and passwordChanged carries the outcome as text.
 */
package com.cybenex.prace.model;

import com.cybenex.prace.api.Response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangePasswordResponse extends Response {

	private String errorMsg;

	/**
	 * Text, not a boolean: only "true" means the password was changed.
	 */
	private String passwordChanged;

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getPasswordChanged() {
		return passwordChanged;
	}

	public void setPasswordChanged(String passwordChanged) {
		this.passwordChanged = passwordChanged;
	}
}
