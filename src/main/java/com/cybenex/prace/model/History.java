/*
 * Extends ArrayList so that Jackson reads the JSON array straight into it. Each element becomes an
 * Event holding its contact, its kind, its start time and a missed flag.
 */
package com.cybenex.prace.model;

import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The call and chat history, newest first. The JSON is a plain array of events.
 */
public class History extends ArrayList<History.Event> {

	/**
	 * Needed because ArrayList is Serializable, so this subclass is Serializable too.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One call or chat with a contact.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Event {

		private Contact user;

		/**
		 * "video" for a call; anything else (the app writes "message") is a chat.
		 */
		private String type;

		/**
		 * Start of the call or chat; Jackson maps the JSON value to a Date.
		 */
		private Date callBegin;

		/**
		 * Stays false when the JSON does not carry it.
		 */
		private boolean missed;

		public Event() {
		}

		public Contact getUser() {
			return user;
		}

		public void setUser(Contact user) {
			this.user = user;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public Date getCallBegin() {
			return callBegin;
		}

		public void setCallBegin(Date callBegin) {
			this.callBegin = callBegin;
		}

		public boolean isMissed() {
			return missed;
		}

		public void setMissed(boolean missed) {
			this.missed = missed;
		}
	}
}
