/*
 * Drives registration from the start screen through the pager's pages: link, email and password,
 * picture, names, sharing, and finally the menu opened on settings. openFromStart opens the
 * register activity from the start activity's link button. type, click and chooseLink act on its
 * views, while awaitPage, awaitAlert, nextStarted and picker poll with await until a page, a
 * crouton or a started activity appears. Croutons are cancelled after each wait because the clock
 * does not move. The @After resets the device's Facebook and Google sign-in and
 * ButtonAnimation.doubleTap so state does not leak between tests. The other tests cover a taken
 * link with the back-press warning, and a Facebook sign-up refused for an existing email.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cybenex.prace.adapter.MyPagerAdapter;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.standin.Account;
import com.cybenex.standin.MediaStoreProvider;
import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class RegisterActivityTest extends AppTestCase {

	private RegisterActivity_ reg;
	private ViewPager pager;

	@Before
	public void screenOfScreenshotWidth() {
		RuntimeEnvironment.setQualifiers("w480dp-h800dp"); // a resized pager would keep its old scroll
	}

	@After
	public void signOutDevice() {
		Crouton.cancelAllCroutons();
		Session.setDeviceAccessToken(null);
		Session.setActiveSession(null);
		GoogleAuthUtil.setDeviceAccount(null, null);
		ButtonAnimation.doubleTap = false;
	}

	@Test
	public void registerFromStartToSettings() throws Exception {
		openFromStart();
		chooseLink("annlee");
		awaitPage(1);

		// Empty fields, a one-character password and a mismatched confirmation each raise their
		// own alert and keep page 1; only a matching pair of six or more characters moves on.
		click(R.id.register_login_next_button);
		awaitAlert(R.string.register_login_missingfields);
		type(R.id.register_login_email_edittext, "ann@mail.example");
		type(R.id.register_login_password_edittext, "x");
		type(R.id.register_login_confirm_edittext, "x");
		click(R.id.register_login_next_button);
		awaitAlert(R.string.register_login_tooshortpassword);
		type(R.id.register_login_password_edittext, "secret1");
		click(R.id.register_login_next_button);
		awaitAlert(R.string.register_login_invalidpasswords);
		type(R.id.register_login_confirm_edittext, "secret1");
		click(R.id.register_login_next_button);
		awaitPage(2);

		// The camera writes into the file the app named; then the gallery returns a picked file, which wins.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// The fragment is read from the adapter so the test can find the file URI it named for the
		// camera.
		RegisterUploadFragment upload = (RegisterUploadFragment) ((MyPagerAdapter) pager.getAdapter()).getItem(2);
		click(R.id.register_upload_camera_button);
		IntentForResult camera = picker();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The URI may not be set yet when the picker is seen, so it is awaited before a JPEG is
		// written there.
		await("camera file named", () -> upload.mPendingFileUri != null);
		File shot = image(new File(upload.mPendingFileUri.getPath()));
		// The camera result carries no data; the activity must take its path from the file it
		// named.
		shadowOf(reg).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(shot.getPath(), reg.getImagePath());
		click(R.id.register_upload_gallery_button);
		IntentForResult gallery = picker();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File picked = image(new File(reg.getExternalFilesDir(null), "me.jpg"));
		shadowOf(reg).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ImageView avatar = (ImageView) reg.findViewById(R.id.register_upload_profile_imageview);
		await("picture shown", () -> { // Picasso hands its results over in timed batches
			// Each poll moves the looper clock 100 ms so Picasso's pending batch is delivered.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
		});
		screenshot(reg, "register-upload");
		click(R.id.register_upload_skip_button);
		awaitPage(3);

		type(R.id.register_infos_firstname_edittext, "Ann");
		type(R.id.register_infos_lastname_edittext, "Lee");
		click(R.id.register_infos_next_button);
		awaitPage(4);
		Account ann = backend.accountByEmail("ann@mail.example");
		assertEquals("Ann Lee", ann.getFullName());
		assertEquals("annlee", ann.getNickName());
		assertNull(ann.getBirthdate()); // none given, none saved with the link
		// The saved picture must equal the gallery file byte for byte, which shows the later pick
		// replaced the camera shot.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), ann.getPicture());
		// The stored login token must resolve to the new account, so finishing the names also
		// signed the user in.
		assertSame(ann, backend.accountByToken(new CybenexPrefs_(app).loginToken().get()));
		await("contacts loaded", () -> CybenexManager.getInstance().hasDataLoaded());

		click(R.id.register_share_link_button);
		// A second of looper time lets the share buttons animate in; the Facebook button then sits
		// above its rest position, with a negative translationY.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View facebook = reg.findViewById(R.id.register_share_facebook_button);
		assertEquals(View.VISIBLE, facebook.getVisibility());
		assertTrue(facebook.getTranslationY() < 0);
		screenshot(reg, "register-share");

		String link = "https://profiles.example/annlee";
		Session.setDeviceAccessToken(backend.facebookIdentity("ann@mail.example", "Ann", "Lee"));
		click(R.id.register_share_facebook_button);
		await("feed dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0).contains(link));
		ShadowDialog.getLatestDialog().dismiss();
		while (shadowOf(app).getNextStartedActivity() != null);
		click(R.id.register_share_google_button);
		assertTrue(nextStarted().getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		click(R.id.register_share_twitter_button);
		assertTrue(nextStarted().getData().toString().startsWith("https://twitter.com/intent/tweet?text="));
		click(R.id.register_share_more_button);
		assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

		click(R.id.register_share_go_button);
		Intent menu = nextStarted();
		assertEquals(MenuActivity_.class.getName(), menu.getComponent().getClassName());
		// The first-start flag is what opens the menu on settings in the next lines.
		assertTrue(menu.getBooleanExtra(MenuActivity.FIRSTSTART, false));
		assertTrue(reg.isFinishing());
		MenuActivity_ settings = Robolectric.buildActivity(MenuActivity_.class, menu).setup().get();
		assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
		screenshot(settings, "register-menu");
	}

	@Test
	public void takenLinkStaysOnFirstPageAndBackWarnsOnce() throws Exception {
		backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		openFromStart();
		chooseLink("bobray");
		await("alert", () -> !croutons(reg).isEmpty());
		// Passes as long as every shown crouton is one of the three link messages; which one
		// appears is not fixed.
		assertTrue(Arrays.asList(reg.getString(R.string.register_link_empty), reg.getString(R.string.register_link_bad_params),
				reg.getString(R.string.register_link_invalidnickname)).containsAll(croutons(reg)));
		assertEquals(0, pager.getCurrentItem());
		screenshot(reg, "register-link-taken");
		Crouton.cancelAllCroutons();

		chooseLink("bobby");
		awaitPage(1);
		// The first back press only warns and keeps the activity; the second finishes it.
		reg.onBackPressed();
		awaitAlert(R.string.register_pressback);
		assertFalse(reg.isFinishing());
		reg.onBackPressed();
		assertTrue(reg.isFinishing());
	}

	@Test
	public void socialSignUpOfAnExistingAccountIsRefused() throws Exception {
		Account bob = backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		Session.setDeviceAccessToken(backend.facebookIdentity("bob@mail.example", "Bob", "Ray"));
		openFromStart();
		chooseLink("bobby");
		awaitPage(1);
		boolean[] contactsDone = new boolean[1]; // the sign-in goes on in the background: let it end in this test
		CybenexManager.getInstance().addOnContactLoadedListener(new CybenexManager.OnLoadedContactListener() {
			public void contactLoaded() {
				contactsDone[0] = true;
			}

			public void onError(String errorLabel) {
				contactsDone[0] = true;
			}
		});
		click(R.id.register_login_fblogin_button);
		await("alert", () -> croutons(reg).contains(reg.getString(R.string.register_login_accountexists)));
		screenshot(reg, "register-email-exists");
		// Assertions wait for the listener so the background sign-in cannot change prefs or
		// accounts after they run.
		await("background sign-in over", () -> contactsDone[0]);
		assertEquals(1, pager.getCurrentItem());
		// Refusal means no login token is stored, the existing nickname is unchanged, and no
		// second account exists.
		assertTrue(TextUtils.isEmpty(new CybenexPrefs_(app).loginToken().get()));
		assertEquals("bobray", bob.getNickName());
		assertEquals(1, backend.accounts().size());
	}

	private void openFromStart() {
		StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
		start.findViewById(R.id.start_link_button).performClick();
		reg = Robolectric.buildActivity(RegisterActivity_.class, nextStarted()).setup().get();
		pager = (ViewPager) reg.findViewById(R.id.register_viewpager);
	}

	private void chooseLink(String link) {
		type(R.id.register_link_name_edittext, link);
		click(R.id.register_link_next_button);
	}

	/** Waits for the page, and drops the croutons that would hold back the next ones (time stands still). */
	private void awaitPage(int page) {
		await("page " + page, () -> pager.getCurrentItem() == page);
		Crouton.cancelAllCroutons();
	}

	private void type(int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	private void click(int id) {
		// performClick returns true only when a listener handled the click, so a button without
		// one fails here.
		assertTrue(reg.findViewById(id).performClick());
	}

	private Intent nextStarted() {
		Intent[] started = new Intent[1];
		// The assignment keeps the intent that satisfied the condition, because reading the next
		// started activity removes it from the queue.
		await("started activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The next picker started for a result (plain starts are listed there too, with code -1). */
	private IntentForResult picker() {
		IntentForResult[] pick = new IntentForResult[1];
		await("picker", () -> {
			IntentForResult next = shadowOf(reg).getNextStartedActivityForResult();
			// Every entry read is consumed, so plain starts with code -1 are dropped; the first
			// entry with a non-negative code is kept.
			if (next != null && next.requestCode >= 0) pick[0] = next;
			return pick[0] != null;
		});
		return pick[0];
	}


	private void awaitAlert(int text) {
		await("alert " + reg.getString(text), () -> croutons(reg).contains(reg.getString(text)));
		Crouton.cancelAllCroutons();
	}

	private static File image(File file) throws Exception {
		// Parent folders are created first because the camera's named file may point into a
		// directory that does not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
