/*
 * Checks UserInfo.toUserSettings: the birthdate as day/month/year with two-digit day and month,
 * email and nickname lowercased, and the language reduced to its code.
 */
package com.cybenex.prace.model;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UserInfoTest {

	@Test
	public void toUserSettingsFormatsBirthdateAndLowercases() {
		Language fr = new Language();
		fr.setCode("fr");
		UserInfo u = new UserInfo();
		u.setLanguage(fr);
		u.setEmail("John.Doe@Example.COM");
		u.setNickName("JohnD");
		// Calendar months count from zero, hence Calendar.MARCH, which must format as 03.
		u.setBirthdate(new GregorianCalendar(1990, Calendar.MARCH, 5).getTime());
		UserSettings s = u.toUserSettings();
		assertEquals("05/03/1990", s.getBirthdate());
		assertEquals("john.doe@example.com", s.getEmail());
		assertEquals("johnd", s.getNickName());
		assertEquals("fr", s.getLanguage());

		// A profile with no birthdate or language set sends none, so saving it leaves them empty.
		u.setBirthdate(null);
		u.setLanguage(null);
		assertNull(u.toUserSettings().getBirthdate());
		assertNull(u.toUserSettings().getLanguage());
	}
}
