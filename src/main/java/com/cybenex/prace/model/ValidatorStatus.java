/*
 * Jackson-bound validation result, holding an error list and an error message. The error key may
 * be false or a list of ErrorInfo entries.
 */
package com.cybenex.prace.model;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidatorStatus {

	@JsonDeserialize(using = CustomErrorDeserializer.class)
	private ErrorInfos error;
	private String errorMessage;

	public ErrorInfos getError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Either an error message or a non-null error list, even an empty one, makes the status
	 * invalid.
	 */
	public boolean isValid() {
		return errorMessage == null && error == null;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ErrorInfo  {
		private String code;
		private String text;
		private String data;

		/**
		 * The code arrives as text; the text false maps to 0, and anything else goes through
		 * Integer.parseInt. Example: "42" gives 42, while "false" gives 0.
		 */
		public int getCode() {
			int ret = 0;
			if (!code.equals("false")) {
				ret = Integer.parseInt(code);
			}
			return ret;
		}

		public String getText() {
			return text;
		}

		public String getData() {
			return data;
		}
	}

	public static class ErrorInfos extends ArrayList<ErrorInfo> {
	}

	public static class CustomErrorDeserializer extends JsonDeserializer<ArrayList<ErrorInfo>> {

		/**
		 * Reads the value as a Boolean first, and false returns null, which leaves the status
		 * valid. If that read throws a mapping exception, the exception is dropped and the value
		 * is read as an ErrorInfos list.
		 */
		@Override
		public ErrorInfos deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
			try {
				if (!jp.readValueAs(Boolean.class)) {
					return null;
				}
			} catch (JsonMappingException e) {
			}
			return jp.readValueAs(ErrorInfos.class);
		}
	}

}
