/*
 * Holds a single mood message with a plain getter and setter.
 */
package com.cybenex.prace.model;

public class Mood {

	private String moodMsg;

	public String getMoodMsg() {
		return moodMsg;
	}

	public void setMoodMsg(String moodMsg) {
		this.moodMsg = moodMsg;
	}
}
