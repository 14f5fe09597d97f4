/*
 * Checks how the launcher routes on the stored login token. With no token it shows the link and
 * login buttons and the tutorial overlay. With a token the backend knows it opens the menu and
 * keeps the token. With an unknown token it empties the token and stays. Pushes with
 * SHOW_NOTIFICATION_ACTION go to the screen that their one extra names.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.standin.Account;
import com.jalnovia.showcaseview.ShowcaseView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTestCase {

	@Test
	public void signedOutShowsTheButtonsAndTheOverlay() {
		StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.start_link_button).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.start_login_button).getVisibility());
		assertTrue("tutorial overlay", hasShowcase(start.getWindow().getDecorView()));
	}

	@Test
	public void validTokenOpensTheMenu() {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		String token = storeLogin(ann);
		StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
		assertEquals(MenuActivity_.class.getName(), started(start).getComponent().getClassName());
		assertEquals(token, new CybenexPrefs_(app).loginToken().get());
	}

	@Test
	public void invalidTokenStaysSignedOut() {
		// A token that no account has; the launcher must replace it with an empty string, not just
		// ignore it.
		new CybenexPrefs_(app).loginToken().put("no-such-token");
		StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
		// Waiting for the buttons lets the token check finish before the assertions below.
		await("buttons shown", () -> start.findViewById(R.id.start_login_button).getVisibility() == View.VISIBLE);
		assertNull(shadowOf(start).getNextStartedActivity());
		assertEquals("", new CybenexPrefs_(app).loginToken().get());
	}

	/** The first push is routed after the token check, the others at once (already signed in). */
	@Test
	public void pushOpensTheScreenItNames() {
		storeLogin(backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee"));
		assertEquals(DocumentDetailActivity_.class.getName(), push(DocumentDetailActivity.MEDIAHASH, "h1").getComponent().getClassName());
		Intent request = push(Notifications.CYBENEXID, "42");
		assertEquals(Notifications_.class.getName(), request.getComponent().getClassName());
		assertEquals("42", request.getStringExtra(Notifications.CYBENEXID));
		// An extra that names no screen falls back to the menu.
		assertEquals(MenuActivity_.class.getName(), push("message", "hi").getComponent().getClassName());
	}

	private Intent push(String key, String value) {
		Intent intent = new Intent(app, StartActivity_.class).setAction(GCMIntentService.SHOW_NOTIFICATION_ACTION)
				.putExtra(key, value);
		// Each push builds a fresh launcher from its own intent.
		return started(Robolectric.buildActivity(StartActivity_.class, intent).setup().get());
	}

	private static Intent started(StartActivity_ start) {
		AtomicReference<Intent> next = new AtomicReference<>();
		// updateAndGet keeps the first intent found, since getNextStartedActivity hands each
		// intent out once and a later poll would return null.
		await("next screen started", () -> next.updateAndGet(i -> i != null ? i : shadowOf(start).getNextStartedActivity()) != null);
		return next.get();
	}

	/**
	 * A ShowcaseView answers with its own visibility and its children are not searched; an
	 * invisible one counts as absent, and its siblings are still tried.
	 */
	private static boolean hasShowcase(View view) {
		if (view instanceof ShowcaseView)
			return view.getVisibility() == View.VISIBLE;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasShowcase(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}
}
