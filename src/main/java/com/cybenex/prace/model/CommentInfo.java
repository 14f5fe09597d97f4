/*
 * Serializable value object for one message or comment, filled by Jackson from the backend with
 * unknown fields dropped, or built locally through the setters.
 */
package com.cybenex.prace.model;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One chat message or document comment. Comments built locally have id 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentInfo implements Serializable {

	/**
	 * A fixed version id, so serialized instances read back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long id;

	/**
	 * The author.
	 */
	private String cybenexId;

	private String jabberId;

	private String content;

	private Date postDate;

	public CommentInfo() {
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

	public String getJabberId() {
		return jabberId;
	}

	public void setJabberId(String jabberId) {
		this.jabberId = jabberId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getPostDate() {
		return postDate;
	}

	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}
}
