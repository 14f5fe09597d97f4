/*
 * Jackson-bound reply to a mood change, carrying the new mood text and an error message; unknown
 * JSON keys are skipped instead of failing.
 */
package com.cybenex.prace.model;

import com.cybenex.prace.api.Response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeMoodResponse extends Response {
	
	private String errorMsg;
	private String moodMsg;
	
	/**
	 * Jackson binds this getter and setter as the property mood, whatever the field is named.
	 */
	public String getMood() {
		return moodMsg;
	}
	public void setMood(String mood) {
		this.moodMsg = mood;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
