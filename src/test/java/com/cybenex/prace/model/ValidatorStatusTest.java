/*
 * Reads ValidatorStatus JSON with Jackson: error false gives a null error list and a valid status,
 * an unknown field such as extra is ignored, and an error list keeps every entry.
 */
package com.cybenex.prace.model;

import static org.junit.Assert.*;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class ValidatorStatusTest {

	private static ValidatorStatus read(String json) throws Exception {
		return new ObjectMapper().readValue(json, ValidatorStatus.class);
	}

	@Test
	public void errorFalseIsValid() throws Exception {
		ValidatorStatus s = read("{\"error\":false,\"extra\":1}");
		assertNull(s.getError());
		assertTrue(s.isValid());
	}

	@Test
	public void errorListIsReadWithCodes() throws Exception {
		ValidatorStatus s = read("{\"error\":[{\"code\":\"12\",\"text\":\"Nickname taken\"},{\"code\":\"false\"}]}");
		assertFalse(s.isValid());
		assertEquals(2, s.getError().size());
		assertEquals(12, s.getError().get(0).getCode());
		assertEquals("Nickname taken", s.getError().get(0).getText());
		// A code that is not a number, here "false", reads as 0.
		assertEquals(0, s.getError().get(1).getCode());
	}
}
