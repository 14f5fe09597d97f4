/*
 * Exercises the main menu activity: switching content sections and the options menu that follows
 * them, opening on settings by extra and keeping the section across recreation, saving the mood,
 * logging out, and home's tutorial overlay. Every test builds the menu through open(), which takes
 * the activity to resumed and idles the main looper so posted fragment work is done. content()
 * reports the fragment in the content frame, and tap() clicks a view and idles again. The @Before
 * creates the user and one linked contact. Each test signs in itself, after starting the call
 * service where the engine is involved.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cybenex.engine.Peer;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.service.CallService_;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.standin.Account;
import com.android.internal.view.menu.MenuBuilder;
import com.jalnovia.showcaseview.ShowcaseView;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J8: the main menu and its sliding menu; J24: the tutorial overlay of home. */
public class MenuTest extends AppTestCase {

	private Account ann;
	private ActivityController<MenuActivity_> controller;
	private MenuActivity_ menu;

	@Before
	public void accounts() {
		ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		backend.makeContacts(ann, backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray"));
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(MenuActivity_.class, intent).setup();
		menu = controller.get();
		ShadowLooper.idleMainLooper();
	}

	private Object content() {
		return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void tap(int id) {
		menu.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sectionsSwitchAndTheActionBarFollows() {
		signIn(ann);
		// The first-start extra opens the menu on settings, while open(null) builds a new menu
		// with no intent, which opens on home.
		open(new Intent(app, MenuActivity_.class).putExtra(MenuActivity.FIRSTSTART, true));
		assertTrue(content() instanceof SettingsFragment);
		open(null);
		assertTrue(content() instanceof HomeFragment);
		// The later visibility checks rely on the activity updating items of this same menu
		// instance when sections change.
		Menu options = new MenuBuilder(menu); // the action bar's menu, made again as the window does
		menu.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
		assertFalse(options.findItem(R.id.change_wallpaper).isVisible());
		tap(R.id.btn_timeline);
		assertTrue(content() instanceof TimelineFragment);
		tap(R.id.btn_gallery);
		assertTrue(content() instanceof GalleryFragment);
		tap(R.id.btn_promote);
		assertTrue(content() instanceof SettingsFragment);
		tap(R.id.btn_settings);
		assertTrue(options.findItem(R.id.change_wallpaper).isVisible());
		shadowOf(menu).clickMenuItem(R.id.change_wallpaper);
		// Item 2 of the wallpaper dialog must leave a gradient drawable of exactly this solid
		// color as the decor view's background.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(0xFFC8E6C9, ((GradientDrawable) menu.getWindow().getDecorView().getBackground()).getColor().getDefaultColor());
		tap(R.id.btn_home);
		assertTrue(content() instanceof HomeFragment);

		shadowOf(menu).clickMenuItem(R.id.action_contact);
		assertEquals(SearchActivity_.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		tap(R.id.btn_support);
		Intent support = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		// The support link must carry the manager's SSO value as its "sso" query parameter.
		assertEquals(CybenexManager.getInstance().getGeneralInfo().getUserVoiceSSO(), support.getData().getQueryParameter("sso"));
		tap(R.id.img_profile);
		assertEquals(Profile_.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opened on settings by the extra (the own profile's edit button) with no menu running, then recreated (rotation). */
	@Test
	public void settingsByTheExtraAndTheSectionKeptOnRecreation() {
		signIn(ann);
		open(MenuActivity_.intent(app).settings(true).get()); // its onResume comes before the options menu
		assertTrue(content() instanceof SettingsFragment);
		tap(R.id.btn_timeline);
		// recreate() rebuilds the activity from saved state, so the timeline must come back rather
		// than the settings the intent's extra asked for.
		menu = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		assertTrue(content() instanceof TimelineFragment);
	}

	@Test
	public void moodIsSavedOnTheBackendAndSentToTheEngine() {
		startCallService();
		signIn(ann);
		open(null);
		EditText mood = (EditText) menu.findViewById(R.id.tv_humor);
		mood.setText("At the beach");
		// Only the Enter key-down is dispatched; the backend's mood is awaited because the save
		// completes asynchronously.
		mood.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await("mood saved", () -> "At the beach".equals(ann.getMood()));
		assertEquals("At the beach", Peer.mood());
		assertEquals("At the beach", CybenexManager.getInstance().getUserInfo().getMood());
	}

	@Test
	public void logoutSignsOutThenExits() {
		startCallService();
		signIn(ann);
		// The sign-in must have queued exactly one GCM intent; logout must queue one more, checked
		// after the exit.
		assertEquals(1, runGcmIntents());
		open(null);
		// The expected System.exit would stop the test JVM, so this security manager records the
		// status and throws instead.
		SecurityManager previous = System.getSecurityManager();
		Integer[] exit = new Integer[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit trapped");
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			tap(R.id.btn_logout);
			fail("no exit");
		} catch (SecurityException trapped) {
			assertEquals(Integer.valueOf(0), exit[0]);
		} finally {
			// Restored in finally so the trap cannot affect later tests, whether the exit happened
			// or not.
			System.setSecurityManager(previous);
		}
		CybenexPrefs_ prefs = new CybenexPrefs_(app);
		// The concatenation equals "" only when the login token, cybenex id and jabber id are all
		// empty.
		assertEquals("", prefs.loginToken().get() + prefs.cybenexId().get() + prefs.jabberId().get());
		assertEquals(1, runGcmIntents());
		assertTrue(backend.registrationsOf(ann).isEmpty());
		assertEquals(CallService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The first scheduled alarm must wrap an intent for the start activity, so the app returns
		// to its start screen after the exit.
		Intent restart = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
		assertEquals(StartActivity_.class.getName(), restart.getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	/** J24: home's steps one after the other on the first visit, none on the next. */
	@Test
	public void homeTutorialShowsEachStepOnce() {
		signIn(ann);
		open(null);
		// Each step must be replaced by a different overlay, or removed, once child 0 (its OK
		// button) is clicked.
		for (int step = 0; step < 3; step++) {
			ShowcaseView shown = overlay();
			assertNotNull("step " + step, shown);
			shown.getChildAt(0).performClick(); // OK
			ShadowLooper.idleMainLooper();
			assertNotSame(shown, overlay());
		}
		assertNull(overlay());
		open(null);
		// A second menu must show none, because each step appears only on the first visit.
		assertNull(overlay());
	}

	private ShowcaseView overlay() {
		// Only the decor view's direct children are searched; the first ShowcaseView is returned,
		// or null when none is attached.
		ViewGroup decor = (ViewGroup) menu.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++)
			if (decor.getChildAt(i) instanceof ShowcaseView)
				return (ShowcaseView) decor.getChildAt(i);
		return null;
	}
}
