/*
 * Pairs a comment's text with a boolean left flag; both fields stay public and writable.
 */
package com.cybenex.prace.model;

public class ChatComment {
	public boolean left;
	public String comment;

	public ChatComment(boolean left, String comment) {
		this.left = left;
		this.comment = comment;
	}
}
