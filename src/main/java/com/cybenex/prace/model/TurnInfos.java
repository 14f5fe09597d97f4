/*
 * Holds a relay server address with its login and password, plus a separate STUN server, as read
 * from JSON for setting up the media path of a call.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * TURN relay credentials for calls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TurnInfos {

	private String server;

	private String login;

	private String password;

	/**
	 * Given as a separate field from the relay server, and has no login of its own here.
	 */
	private String stunServer;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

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

	public String getStunServer() {
		return stunServer;
	}

	public void setStunServer(String stunServer) {
		this.stunServer = stunServer;
	}
}
