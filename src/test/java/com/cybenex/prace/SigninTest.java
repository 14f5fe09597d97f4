/*
 * Drives the login screen through each sign-in route and checks both sides of the outcome: what
 * the activity shows or starts, and what backend holds. Successful sign-ins end in
 * assertMenuOpened. Failed ones must show the login error text, leave the buttons enabled and
 * start nothing. The account-settings route binds AuthentificationService and hands the intent
 * that addAccount answers with to a login screen, whose email sign-in must add the device account.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.manager.AuthentificationService;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;


import org.junit.Test;
import org.robolectric.Robolectric;

/** J3, J4 and J6: Facebook and Google+ sign-in, and adding an account from Android's settings. */
public class SigninTest extends AppTestCase {

	@Test
	public void facebookSignsInAndOpensTheMenu() {
		// The token comes from backend.facebookIdentity for the same email and names, so the
		// sign-in that the click starts is one the backend can match.
		Session.setDeviceAccessToken(backend.facebookIdentity("fay@mail.example", "Fay", "Moss"));
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		login.findViewById(R.id.login_fblogin_button).performClick();
		assertMenuOpened(login, "fay@mail.example");
	}

	@Test
	public void facebookWithoutDeviceAccountFailsWithAlert() {
		// This test sets no device access token, so the click has nothing to sign in with; besides
		// the alert, the backend must end with no account for the email.
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		View fb = login.findViewById(R.id.login_fblogin_button);
		fb.performClick();
		String alert = login.getString(R.string.login_loginerror);
		await("login error alert", () -> hasText(login.getWindow().getDecorView(), alert));
		assertTrue(fb.isEnabled());
		assertTrue(login.findViewById(R.id.login_submit_button).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(backend.accountByEmail("fay@mail.example"));
	}

	@Test
	public void facebookTokenRefusedByTheBackendFailsWithAlert() {
		Session.setDeviceAccessToken("fb-token-expired"); // a Facebook sign-in the backend does not know
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		View fb = login.findViewById(R.id.login_fblogin_button);
		fb.performClick();
		String alert = login.getString(R.string.login_loginerror);
		await("login error alert", () -> hasText(login.getWindow().getDecorView(), alert));
		assertTrue(fb.isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void googlePlusSignsInAndOpensTheMenu() {
		// Registers the email as the device account, together with the token that
		// backend.googleIdentity gives for it.
		GoogleAuthUtil.setDeviceAccount("gil@mail.example", backend.googleIdentity("gil@mail.example", "Gil", "Ray"));
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		login.findViewById(R.id.login_gpluslogin_button).performClick();
		assertMenuOpened(login, "gil@mail.example");
	}

	/** Google's account prompt (request 9000) cancelled: an alert, not the prompt again. */
	@Test
	public void googlePlusPromptCancelledFailsWithAlert() {
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		login.findViewById(R.id.login_gpluslogin_button).performClick();
		settle(); // the click's background work has disabled the buttons
		// Called directly, as the system would when the prompt returns, with no data intent.
		login.onActivityResult(9000, Activity.RESULT_CANCELED, null);
		String alert = login.getString(R.string.login_loginerror);
		await("login error alert", () -> hasText(login.getWindow().getDecorView(), alert));
		assertTrue(login.findViewById(R.id.login_gpluslogin_button).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void androidAddAccountSignsInAndAddsTheAccount() throws Exception {
		// The manifest's authenticator service and its XML declare the account type.
		ServiceInfo declared = app.getPackageManager().queryIntentServices(
				new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA).get(0).serviceInfo;
		// queryIntentServices is narrowed to this package and the authenticator action; get(0)
		// throws if the manifest declares no such service, so the test fails there.
		assertEquals(AuthentificationService.class.getName(), declared.name);
		XmlResourceParser xml = declared.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
		// Steps past the document start and anything else before the root element, whose
		// android:accountType attribute is read next.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		assertEquals("com.cybenex", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

		backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		AuthentificationService service = Robolectric.buildService(AuthentificationService.class).create().get();
		// onBind with the authenticator action gives the binder, and asInterface wraps it for the
		// calls below.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		Bundle[] answers = new Bundle[2]; // addAccount's, then the sign-in's
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle value) {
				// The first onResult fills slot 0 and every later one fills slot 1, so a third
				// answer would overwrite the sign-in's.
				answers[answers[0] == null ? 0 : 1] = value;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				fail("authenticator error " + errorCode + ": " + errorMessage);
			}
		};
		// addAccount must answer at once with an intent for the login screen rather than with an
		// account.
		authenticator.addAccount(response, "com.cybenex", null, null, new Bundle());
		Intent intent = answers[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(LoginActivity_.class.getName(), intent.getComponent().getClassName());

		// Built from that intent so it keeps whatever extras addAccount put in; then the ordinary
		// email form is filled and submitted.
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, intent).setup().get();
		((TextView) login.findViewById(R.id.login_email_edittext)).setText("ann@mail.example");
		((TextView) login.findViewById(R.id.login_password_edittext)).setText("secret1");
		login.findViewById(R.id.login_submit_button).performClick();
		await("login finished", login::isFinishing);
		// Exactly one account of the type must exist afterwards, and it is named by the email.
		assertArrayEquals(new Account[] { new Account("ann@mail.example", "com.cybenex") },
				AccountManager.get(app).getAccountsByType("com.cybenex"));
		assertEquals("ann@mail.example", answers[1].getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals("com.cybenex", answers[1].getString(AccountManager.KEY_ACCOUNT_TYPE));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** The backend signed the account of that email in (creating it), and the login screen went on to the menu. */
	private void assertMenuOpened(LoginActivity_ login, String email) {
		// peekNextStartedActivity leaves the intent queued, so the wait does not use it up and the
		// next line's getNextStartedActivity still returns it.
		await("menu started", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MenuActivity_.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		// Waits for CybenexManager's data because isNewUser, checked last, is read from its
		// GeneralInfo.
		await("contacts loaded", () -> CybenexManager.getInstance().hasDataLoaded());
		com.cybenex.standin.Account account = backend.accountByEmail(email);
		assertNotNull(account);
		// The login token saved in the app's preferences must belong to the very account that the
		// email lookup found.
		assertEquals(account, backend.accountByToken(new CybenexPrefs_(app).loginToken().get()));
		// These tests create no account for the email beforehand, so GeneralInfo must flag the
		// user as new.
		assertTrue(CybenexManager.getInstance().getGeneralInfo().isNewUser());
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the given string; visibility is
	 * not checked, so a hidden view with that text also counts.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
