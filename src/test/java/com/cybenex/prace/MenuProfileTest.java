/*
 * Checks the profile screen for a contact, opened from home's strip, and for the signed-in user,
 * opened from the menu's own picture. The @Before links two backend accounts that have a city, a
 * country and a mood, signs in, and keeps the menu's controller. The second test needs that
 * controller later to deliver a new intent. profileFrom clicks a button, checks that the started
 * intent targets Profile_, and builds that activity from it. picture and text read the resulting
 * views.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.standin.Account;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** J17: the profile of a contact (from home's strip) and one's own (from the menu). */
public class MenuProfileTest extends AppTestCase {

	private Account ann, bob;
	private ActivityController<MenuActivity_> controller;
	private MenuActivity_ menu;

	@Before
	public void signInAnn() {
		ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		// The padded, doubled spaces let the own-profile test check that the shown city is
		// collapsed to single spaces.
		ann.setCity("  Saint   Malo "); ann.setCountry("FR"); ann.setMood("Sailing");
		bob.setCity("Lyon"); bob.setCountry("FR");
		backend.makeContacts(ann, bob);
		signIn(ann);
		controller = Robolectric.buildActivity(MenuActivity_.class).setup();
		menu = controller.get();
	}

	private Profile_ profileFrom(int button) {
		menu.findViewById(button).performClick();
		// Idling runs whatever the click posted, so the started intent is recorded before it is
		// read.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Profile_.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Profile_.class, intent).setup().get();
	}

	private static Bitmap picture(Profile_ profile) {
		return ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	private static String text(Profile_ profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void aContactsProfile() {
		// The filter is tapped before the list click; the assertions then expect position 1 to
		// open the contact's profile.
		menu.findViewById(R.id.home_filterstatus_button).performClick();
		shadowOf((ListView) menu.findViewById(R.id.home_contacts_listview)).performItemClick(1);
		Profile_ profile = profileFrom(R.id.home_viewprofil_stripview);
		assertEquals("Bob Ray", text(profile, R.id.tvName));
		assertEquals("link.example/bobray", text(profile, R.id.tvLink));
		assertEquals("Lyon", text(profile, R.id.tvLocalisation));
		assertEquals("FR", text(profile, R.id.tvCountry));
		// the backend's picture (256 px) cropped to 150 px
		await("bob's picture", () -> picture(profile).getWidth() == 150);
		assertEquals(View.GONE, profile.findViewById(R.id.btn_edit).getVisibility());
	}

	@Test
	public void ownProfileAndItsEditButtonOpeningTheSettings() throws Exception {
		Profile_ profile = profileFrom(R.id.img_profile);
		assertEquals("Ann Lee", text(profile, R.id.tvName));
		assertEquals("link.example/annlee", text(profile, R.id.tvLink));
		assertEquals("Saint Malo", text(profile, R.id.tvLocalisation));
		assertEquals("FR", text(profile, R.id.tvCountry));
		assertEquals("Sailing", text(profile, R.id.tv_mood));
		// assertSame requires the very bitmap held by the manager, not just an equal picture.
		assertSame(CybenexManager.getInstance().getProfilePictures().getXlarge(), picture(profile));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_edit).getVisibility());

		profile.findViewById(R.id.btn_edit).performClick();
		Intent settings = shadowOf(profile).getNextStartedActivity();
		// The edit button must finish the profile, which leaves the menu below to receive the
		// settings intent.
		assertTrue(profile.isFinishing());
		// The menu below the profile gets the intent (single task), as Android would deliver it.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
				app.getPackageManager().getActivityInfo(new ComponentName(app, MenuActivity_.class), 0).launchMode);
		// Pause, onNewIntent, then resume is the order Android uses for a resumed single-task
		// activity; idling afterwards lets the fragment transaction commit.
		controller.pause().newIntent(settings).resume();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
	}
}
