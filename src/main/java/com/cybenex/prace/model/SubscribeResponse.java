/*
 * Jackson-bound subscription reply carrying a cybenexId and an error message; unknown JSON keys
 * are ignored, and absent ones leave their field null.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscribeResponse {

	private String cybenexId;
	private String errorMsg;

	public String getCybenexId() {
		return cybenexId;
	}

	public void setCybenexId(String cybenexId) {
		this.cybenexId = cybenexId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

}
