/*
 * Jackson writes this login and password as the JSON body of the login request; unknown properties
 * are ignored when reading.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request body of the login.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Credentials {

	/**
	 * The email address.
	 */
	private String login;

	private String password;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
