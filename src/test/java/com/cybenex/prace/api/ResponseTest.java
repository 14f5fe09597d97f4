/*
 * Parses JSON into Response with Jackson's ObjectMapper and checks both shapes of error: false,
 * with data that getDataAs turns into a model, and a list of error objects, whose first text
 * getErrorLabel gives.
 */
package com.cybenex.prace.api;

import static org.junit.Assert.*;

import com.cybenex.prace.model.GeneralInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class ResponseTest {

	private static Response read(String json) throws Exception {
		return new ObjectMapper().readValue(json, Response.class);
	}

	@Test
	public void successCarriesDataAsModel() throws Exception {
		Response r = read("{\"error\":false,\"data\":{\"loginToken\":\"tok\",\"userInfo\":{\"nickName\":\"bob\"}}}");
		assertFalse(r.hasErrors());
		GeneralInfo info = r.getDataAs(GeneralInfo.class);
		assertEquals("tok", info.getLoginToken());
		assertEquals("bob", info.getUserInfo().getNickName());
	}

	@Test
	public void errorListGivesFirstText() throws Exception {
		Response r = read("{\"error\":[{\"text\":\"Wrong password\"},{\"text\":\"Other\"}],\"data\":null}");
		assertTrue(r.hasErrors());
		assertEquals("Wrong password", r.getErrorLabel());
		// A bare true counts as an error too.
		assertTrue(read("{\"error\":true,\"data\":null}").hasErrors());
	}
}
