/*
 * Exercises the settings section of the menu, opened by open() with the first-start extra so it
 * starts on settings. It covers saving the profile and pictures, changing the password, and
 * linking and unlinking the Google and Facebook gateways. Each test signs in the user created in
 * @Before, acts through click, type and select on the menu's views, then checks the backend
 * account, the stored prefs or the engine's Peer. Saves and gateway links finish in the
 * background, so results are polled with await. awaitCrouton waits for a message and then clears
 * croutons so the next one can appear.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybenex.engine.Peer;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.GooglePlusService;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.rtcclient.Presence;
import com.cybenex.standin.Account;
import com.cybenex.standin.MediaStoreProvider;
import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J16: the settings section, MenuActivity_ opened on it as after a registration. */
public class SettingsTest extends AppTestCase {

	private Account ann;
	private MenuActivity_ menu;

	@Before
	public void ann() {
		ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
	}

	@Test
	public void profileAndPictureAreSaved() throws Exception {
		signIn(ann);
		open();
		click(R.id.profile_btn);
		assertEquals("Ann", text(R.id.first_name_edit));
		type(R.id.city_edit, "Brest");
		click(R.id.save_profil_btn_new);
		// The save is asynchronous, so the city is awaited before checking that no birthday was
		// stored.
		await("saved without a birthday", () -> "Brest".equals(ann.getCity()));
		assertNull(ann.getBirthdate()); // none entered, none stored
		type(R.id.first_name_edit, "Anna");
		type(R.id.last_name_edit, "Leigh");
		type(R.id.city_edit, "Lyon");
		type(R.id.mail_edit, "anna@mail.example");
		((RadioButton) menu.findViewById(R.id.female_rb)).setChecked(true);
		select(R.id.country_spinner, "France");
		select(R.id.language_spinner, "French");
		click(R.id.birthday_edit);
		ShadowLooper.idleMainLooper();
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) menu.getSupportFragmentManager()
				.findFragmentByTag("datePicker")).getDialog();
		// Months are zero-based here, so 2 is March and the stored date formats as 05/03/1990
		// below.
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		screenshot(menu, "settings-profile");
		click(R.id.save_profil_btn_new);
		await("profile saved", () -> "Anna".equals(ann.getFirstName()));
		// The expected line also shows the spinner labels and radio button stored as codes: France
		// as FR, French as fr, female as F.
		assertEquals("Anna Leigh, Lyon, FR, fr, F, anna@mail.example, 05/03/1990",
				String.join(", ", ann.getFullName(), ann.getCity(), ann.getCountry(), ann.getLanguage(), ann.getGender(),
						ann.getEmail(), new SimpleDateFormat("dd/MM/yyyy").format(ann.getBirthdate())));

		// A picture from the gallery (a file the media provider knows), then one from the camera.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		blue.eraseColor(0xff336699);
		File file = new File(menu.getExternalFilesDir(null), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The file is registered through the media provider installed above, and its URI becomes
		// the gallery picker's answer.
		Uri picked = MediaStore.scanFile(menu.getContentResolver(), file);
		assertEquals(Intent.ACTION_PICK, pickPicture(1, new Intent().setData(picked)).getAction());
		await("gallery picture sent", () -> ann.getPicture() != null);
		// The centre pixel is checked loosely because JPEG compression shifts colors slightly.
		assertTrue(Color.blue(pixel(ann.getPicture())) > 100);

		Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The camera answer carries its bitmap in the "data" extra; a red centre pixel shows the
		// backend now holds the camera picture instead of the gallery one.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pickPicture(0, new Intent().putExtra("data", red)).getAction());
		await("camera picture sent", () -> Color.red(pixel(ann.getPicture())) > 200);
	}

	@Test
	public void passwordChangedSignsInWhileAMismatchOrAWrongOneIsRefused() {
		signIn(ann);
		open();
		// Read before the change so the test can prove a different token is stored afterwards.
		String token = new CybenexPrefs_(app).loginToken().get();
		click(R.id.password_btn);
		type(R.id.password_edit, "secret1");
		type(R.id.new_password_edit, "secret2");
		type(R.id.confirm_password_edit, "secret3");
		// New and confirmation differ, so the app refuses without changing the stored password.
		click(R.id.send_password_btn);
		awaitCrouton(R.string.notIdenticalPassword);
		type(R.id.password_edit, "secret0");
		type(R.id.confirm_password_edit, "secret2");
		// New and confirmation now match but the current password is wrong, so the backend refuses
		// and the password stays.
		click(R.id.send_password_btn);
		awaitCrouton(R.string.mistake); // the backend's "Wrong password"
		assertEquals("secret1", ann.getPassword());

		type(R.id.password_edit, "secret1");
		click(R.id.send_password_btn);
		awaitCrouton(R.string.passwordSuccess);
		assertEquals("secret2", ann.getPassword());
		// The app signed in again with the new password: a new login token, stored.
		String newToken = new CybenexPrefs_(app).loginToken().get();
		assertNotEquals(token, newToken);
		assertSame(ann, backend.accountByToken(newToken));
	}

	@Test
	public void googleGatewayLinksItsContactsAndUnlinks() throws Exception {
		String google = backend.googleIdentity("ann@gmail.example", "Ann", "Lee");
		String gina = backend.addGatewayFriend(google, "gina", "Gina Gee");
		GoogleAuthUtil.setDeviceAccount("ann@gmail.example", google);
		startCallService();
		signIn(ann);
		await("engine connected", () -> Peer.connectedJid() != null);
		open();
		click(R.id.gateway_btn);
		// reloaded is set only by a contact load that happens once the backend already holds a
		// gateway.
		AtomicBoolean reloaded = new AtomicBoolean();
		CybenexManager.getInstance().addOnContactLoadedListener(new CybenexManager.OnLoadedContactListener() {
			public void contactLoaded() {
				if (!ann.getGateways().isEmpty())
					reloaded.set(true);
			}

			public void onError(String errorLabel) {
			}
		});
		click(R.id.google_gateway_btn);
		// The link's sign-in reloads the contacts from the backend, and the gateway's contacts come from the engine.
		// The engine stand-in answers at once where a real gateway takes its time: the main looper (which sends the
		// gateway request) runs its tasks one by one only until the backend holds the link, so that the reload ends first.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// While the link is not yet stored, main-looper tasks run one at a time; otherwise the
		// loop sleeps 10 ms so background threads can progress. It gives up after 10 seconds,
		// which the assertTrue then reports.
		for (long end = System.currentTimeMillis() + 10000; !reloaded.get() && System.currentTimeMillis() < end;) {
			if (!ann.getGateways().contains("google") && !main.isIdle())
				main.runOneTask();
			else
				Thread.sleep(10);
		}
		assertTrue(reloaded.get());
		await("gateway contact", () -> contactJids().contains(gina));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.google_online).getVisibility());
		assertTrue(Peer.gatewayConnected("googleplus.jabber.app.example"));
		screenshot(menu, "settings-gateways");

		Crouton.cancelAllCroutons(); // "connected" would hold the next one back (time stands still)
		click(R.id.google_gateway_btn);
		// Clicking a linked gateway asks for confirmation, and the positive button unlinks it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitCrouton(R.string.settings_gateway_disconnected);
		assertFalse(Peer.gatewayConnected("googleplus.jabber.app.example"));
		assertFalse(contactJids().contains(gina));
		assertEquals(View.GONE, menu.findViewById(R.id.google_online).getVisibility());
	}

	/** Google's account prompt (request 9000) cancelled: the link stops; answered: it goes on. */
	@Test
	public void googleGatewayPromptCancelledStopsAndAnsweredGoesOn() {
		GoogleAuthUtil.setDeviceAccount("ann@gmail.example", backend.googleIdentity("ann@gmail.example", "Ann", "Lee"));
		startCallService();
		signIn(ann);
		await("engine connected", () -> Peer.connectedJid() != null);
		open();
		click(R.id.gateway_btn);
		// The prompt's answer is delivered straight to the activity with the request code the
		// Google service uses.
		menu.onActivityResult(GooglePlusService.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_CANCELED, null);
		settle();
		assertFalse(ann.getGateways().contains("google"));
		// Not VISIBLE allows either GONE or INVISIBLE for the spinner.
		assertNotEquals(View.VISIBLE, menu.findViewById(R.id.loadingGateway).getVisibility());
		menu.onActivityResult(GooglePlusService.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_OK, null);
		await("google linked", () -> ann.getGateways().contains("google"));
		settle();
	}

	@Test
	public void facebookGatewayLinksAndUnlinks() {
		String facebook = backend.facebookIdentity("ann@fb.example", "Ann", "Lee");
		String fay = backend.addGatewayFriend(facebook, "fay", "Fay Moss");
		Peer.setPresence(fay, Presence.AVAILABLE);
		Session.setDeviceAccessToken(facebook);
		startCallService();
		signIn(ann);
		await("engine connected", () -> Peer.connectedJid() != null);
		open();
		click(R.id.gateway_btn);
		// A token the backend refuses ends the link: the spinner goes.
		backend.failEndpoint("/facebook/storeToken", "Invalid token");
		click(R.id.facebook_gateway_btn);
		settle();
		assertFalse(ann.getGateways().contains("facebook"));
		assertNotEquals(View.VISIBLE, menu.findViewById(R.id.loadingGateway).getVisibility());
		backend.failEndpoint("/facebook/storeToken", null);
		click(R.id.facebook_gateway_btn);
		await("facebook contact", () -> contactJids().contains(fay));
		assertTrue(ann.getGateways().contains("facebook"));
		Crouton.cancelAllCroutons();
		click(R.id.facebook_gateway_btn);
		// Unlinking drops the gateway contact from the manager at once, before the crouton is
		// awaited.
		assertFalse(contactJids().contains(fay));
		awaitCrouton(R.string.settings_gateway_disconnected);
		assertFalse(Peer.gatewayConnected("facebook.jabber.app.example"));
	}

	private void open() {
		Intent intent = new Intent(app, MenuActivity_.class).putExtra(MenuActivity.FIRSTSTART, true);
		menu = Robolectric.buildActivity(MenuActivity_.class, intent).setup().get();
	}

	/** Picks the wallpaper's item (0 camera, 1 gallery), answers its picker with data; returns the picker's intent. */
	private Intent pickPicture(int item, Intent data) {
		click(R.id.settings_wallpaper);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Only the next started-for-result is read, so an earlier unread picker would be returned
		// in its place.
		IntentForResult picker = shadowOf(menu).getNextStartedActivityForResult();
		shadowOf(menu).receiveResult(picker.intent, Activity.RESULT_OK, data);
		return picker.intent;
	}

	private static int pixel(byte[] jpeg) {
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The centre pixel, for example (20, 15) in a 40×30 picture, avoids edge artifacts of JPEG
		// compression.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private List<String> contactJids() {
		List<String> jids = new ArrayList<>();
		// The list is copied first because background loads may change it during the loop.
		for (Contact c : new ArrayList<>(CybenexManager.getInstance().getContacts()))
			jids.add(c.getJabberId());
		return jids;
	}

	private void click(int id) {
		assertTrue(menu.findViewById(id).performClick());
	}

	private void type(int id, String text) {
		((EditText) menu.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	private void select(int id, String item) {
		Spinner spinner = (Spinner) menu.findViewById(id);
		// Every matching position is selected in turn; a missing item leaves the selection
		// unchanged.
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
	}

	/** Waits for a crouton with that text (Crouton's text view has id 257), then drops the croutons. */
	private void awaitCrouton(int text) {
		String expected = menu.getString(text);
		await(expected, () -> croutons(menu).contains(expected));
		Crouton.cancelAllCroutons();
	}
}
