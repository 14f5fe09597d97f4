/*
 * Holds one sharing of a media with one contact as read from JSON. Its comments are kept in a list
 * that is never null.
 */
package com.cybenex.prace.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The sharing of a media with one contact, and the comments exchanged about it. Serializable so a
 * fragment can receive it in its arguments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sharing implements Serializable {

	/**
	 * Fixed, so the serialized form put in fragment arguments reads back with this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The other party of the sharing.
	 */
	private String cybenexId;

	/**
	 * Mutable and never null.
	 */
	private List<CommentInfo> comments = new ArrayList<CommentInfo>();

	public String getCybenexId() {
		return cybenexId;
	}

	public void setCybenexId(String cybenexId) {
		this.cybenexId = cybenexId;
	}

	/**
	 * Returns the live list, so comments a caller adds show up in this Sharing.
	 */
	public List<CommentInfo> getComments() {
		return comments;
	}

	/**
	 * Null is stored as an empty list.
	 */
	public void setComments(List<CommentInfo> comments) {
		// Keeps the never-null rule when JSON sends null or a caller passes null.
		this.comments = comments == null ? new ArrayList<CommentInfo>() : comments;
	}
}
