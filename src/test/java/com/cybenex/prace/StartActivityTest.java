package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cybenex.standin.Account;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTestCase {

	@Test
	public void signedOutShowsTheButtons() {
		StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.start_link_button).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.start_login_button).getVisibility());
	}

	@Test
	public void validTokenOpensTheMenu() {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		storeLogin(ann);
		StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
		await("menu started", () -> shadowOf(start).getNextStartedActivity() != null);
	}
}
