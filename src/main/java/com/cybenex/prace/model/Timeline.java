/*
 * Holds the timeline read from JSON: a Page of Event entries, each describing content, a
 * friendship or an invite, with file details for documents and the author's names. The Page
 * supplies the paging totals and the list, and the id of the last Event is the cursor for the next
 * page. Events are Serializable so one can be handed to another screen.
 */
package com.cybenex.prace.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The timeline: a page of events, newest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Timeline {

	/**
	 * Null until set or when the JSON lacks it, unlike Page.content, which is never null.
	 */
	private Page<Event> events;

	public Page<Event> getEvents() {
		return events;
	}

	public void setEvents(Page<Event> events) {
		this.events = events;
	}

	/**
	 * One timeline entry. Serializable so it can travel as an Intent extra.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Event implements Serializable {

		/**
		 * Fixed, so an Event passed in an Intent reads back with this class. The parameters map
		 * and its values are serialized along with it.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The paging cursor of the timeline.
		 */
		private long id;

		/**
		 * The author.
		 */
		private String cybenexId;

		/**
		 * "content", "friendship" or "invite".
		 */
		private String type;

		/**
		 * Set only for document events.
		 */
		private String fileType;

		private String fileContentType;

		private String fileName;

		/**
		 * Size in bytes; 0 when absent. It is a long, so sizes beyond the int range still fit.
		 */
		private long fileSize;

		private String mediumUrl;

		/**
		 * Null when the author is the user.
		 */
		private String authorFirstName;

		private String authorLastName;

		/**
		 * When the event happened; Jackson maps the JSON value to a Date.
		 */
		private Date date;

		/**
		 * Extra values; for a document event, "media" holds the media hash.
		 */
		private Map<String, Object> parameters;

		public Event() {
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getCybenexId() {
			return cybenexId;
		}

		public void setCybenexId(String cybenexId) {
			this.cybenexId = cybenexId;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getFileType() {
			return fileType;
		}

		public void setFileType(String fileType) {
			this.fileType = fileType;
		}

		public String getFileContentType() {
			return fileContentType;
		}

		public void setFileContentType(String fileContentType) {
			this.fileContentType = fileContentType;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}

		public String getMediumUrl() {
			return mediumUrl;
		}

		public void setMediumUrl(String mediumUrl) {
			this.mediumUrl = mediumUrl;
		}

		public String getAuthorFirstName() {
			return authorFirstName;
		}

		public void setAuthorFirstName(String authorFirstName) {
			this.authorFirstName = authorFirstName;
		}

		public String getAuthorLastName() {
			return authorLastName;
		}

		public void setAuthorLastName(String authorLastName) {
			this.authorLastName = authorLastName;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		/**
		 * Null when the JSON lacks parameters. The values are whatever Jackson built from the
		 * JSON, such as String, Number or nested maps.
		 */
		public Map<String, Object> getParameters() {
			return parameters;
		}

		public void setParameters(Map<String, Object> parameters) {
			this.parameters = parameters;
		}
	}
}
