package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.standin.Account;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void emptyFieldOrWrongPasswordAlerts() {
		backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		// Clears earlier analytics hits, so that only this test's login events are counted.
		GoogleAnalytics.clear();
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();

		submit(login, "ann@mail.example", "");
		await("missing-fields alert", () -> shows(login, R.string.login_missingfields));
		// Clears the first alert before the second attempt, so the view hierarchy holds only the
		// login-error alert.
		Crouton.cancelAllCroutons();

		submit(login, "ann@mail.example", "wrong");
		await("login error alert", () -> shows(login, R.string.login_loginerror));
		// Each request starts with this event: the empty field sent none.
		assertEquals(1, GoogleAnalytics.getHits().stream().filter(h -> "login Cybenex".equals(h.get("&ec"))).count());
		// No token is stored after either failed attempt.
		assertEquals("", new CybenexPrefs_(app).loginToken().get());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rightPasswordOpensTheMenuWithTheContacts() {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		backend.makeContacts(ann, bob);
		backend.addFavorite(ann, bob);
		// An 8×8 PNG set as Ann's picture, so a thumbnail width of 8 shows that the picture itself
		// was loaded.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		ann.setPicture(png.toByteArray());
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();

		// The spaces around the email are trimmed, since the sign-in still succeeds.
		submit(login, " ann@mail.example ", "secret1");
		await("menu started", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MenuActivity_.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The stored token must map to this exact account object on the backend.
		assertSame(ann, backend.accountByToken(new CybenexPrefs_(app).loginToken().get()));
		CybenexManager manager = CybenexManager.getInstance();
		await("contacts and favorites", () -> manager.hasDataLoaded() && manager.getFavoritesContacts().contains(bob.getCybenexId()));
		assertEquals("Bob", manager.getContact(bob.getCybenexId()).getFirstName());
		assertEquals(8, manager.getProfilePictures().getThumbnail().getWidth());
		assertTrue("GCM registration", GCMRegistrar.isRegistered(app));
	}

	@Test
	public void forgottenPasswordOpensTheResetPage() {
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		login.findViewById(R.id.tv_forgetpass).performClick();
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The link opens an ACTION_VIEW intent whose URI path is the account's forgotten-password
		// page.
		assertEquals("/account/forgetPassword", view.getData().getPath());
	}

	private static void submit(LoginActivity_ login, String email, String password) {
		((EditText) login.findViewById(R.id.login_email_edittext)).setText(email);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.login_submit_button).performClick();
	}

	/** True when a visible text of the window (the Crouton alerts included) is this string. */
	private static boolean shows(LoginActivity_ login, int text) {
		return shows(login.getWindow().getDecorView(), login.getString(text));
	}
}
