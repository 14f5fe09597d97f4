/*
 * Jackson writes the media hash and the recipient cybenexIds as the JSON body. Because the ids are
 * a Set, each recipient is sent once.
 */
package com.cybenex.prace.model;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request body sharing an existing media with more contacts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForwardRequest {

	/**
	 * The media hash.
	 */
	private String hash;

	private Set<String> cybenexIds;

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Set<String> getCybenexIds() {
		return cybenexIds;
	}

	public void setCybenexIds(Set<String> cybenexIds) {
		this.cybenexIds = cybenexIds;
	}
}
