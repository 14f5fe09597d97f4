/*
 * Jackson reads and writes the user's language as a single code property, and ignores unknown
 * properties.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The user's language.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Language {

	/**
	 * Such as "fr" or "fr_FR"; the first two letters are the language.
	 */
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
