/*
 * Checks home in MenuActivity_: the contact rows with names, presence, status and pictures, the
 * search bar and its animations, the history and favorites filters, tolerance of failing backend
 * calls, gateway contacts, and the strip that opens chat, video call and photo sharing for the
 * selected contact. contacts() creates ann with contacts bob and cid before each test. Each test
 * then signs in and calls open(), which sets menu and list for the helpers. rows() idles the
 * looper and has Robolectric populate the list, keeping only children with a tag, which leaves out
 * the header and footer.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.cybenex.engine.Peer;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService_;
import com.cybenex.prace.model.Contact;
import com.cybenex.rtcclient.Presence;
import com.cybenex.standin.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import com.facebook.AppEventsLogger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J9: home's contacts, filters and the strip of the selected contact. */
public class MenuHomeTest extends AppTestCase {

	private Account ann, bob, cid;
	/**
	 * menu and list are set only by open() and stay null before it.
	 */
	private MenuActivity_ menu;
	private ListView list;

	@Before
	public void contacts() {
		ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		cid = backend.createAccount("cid@mail.example", "secret3", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		backend.makeContacts(ann, cid);
	}

	private void open() {
		menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
		list = (ListView) menu.findViewById(R.id.home_contacts_listview);
	}

	private void tap(int id) {
		menu.findViewById(id).performClick();
		// Idling runs the work the click posts to the main looper before the test reads the
		// result.
		ShadowLooper.idleMainLooper();
	}

	/** The rows shown (header and footer left out), each as name and status or time. */
	private List<View> rows() {
		ShadowLooper.idleMainLooper();
		// populateItems makes the list create child views for its items, since nothing is drawn
		// under Robolectric.
		shadowOf(list).populateItems();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getTag() != null)
				rows.add(list.getChildAt(i));
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Drawable image(View row, int id) {
		return ((ImageView) row.findViewById(id)).getDrawable();
	}

	@Test
	public void contactsShowWithPictureAndPresenceAndTheSearchBarFilters() {
		startCallService();
		signIn(ann);
		// A menu opened and destroyed before this one is used to check that its list stops
		// receiving data.
		ActivityController<MenuActivity_> left = Robolectric.buildActivity(MenuActivity_.class).setup();
		ListView leftList = (ListView) left.get().findViewById(R.id.home_contacts_listview);
		settle();
		left.pause().stop().destroy(); // a menu left before this one opens
		open();
		// bob becomes busy and cid has no presence, so the status filter puts bob first ("Busy")
		// and cid second ("Offline").
		Peer.setPresence(bob.getJid(), Presence.BUSY);
		tap(R.id.home_filterstatus_button);
		await("bob busy first", () -> rows().size() == 2 && text(rows().get(0), R.id.contact_item_status_textview).equals("Busy"));
		// The destroyed menu's list wrapper no longer holds an adapter.
		assertNull("the left menu's list is fed no more", ((HeaderViewListAdapter) leftList.getAdapter()).getWrappedAdapter());
		assertEquals("Bob Ray", text(rows().get(0), R.id.contact_item_name_textview));
		assertEquals("Cid Moe", text(rows().get(1), R.id.contact_item_name_textview));
		assertEquals("Offline", text(rows().get(1), R.id.contact_item_status_textview));
		// the backend's 64 px picture, not the 32 px placeholder
		await("pictures", () -> rows().stream().allMatch(r -> image(r, R.id.contact_item_avatar_imageview) instanceof BitmapDrawable
				&& ((BitmapDrawable) image(r, R.id.contact_item_avatar_imageview)).getBitmap().getWidth() == 64));

		tap(R.id.home_filtersearch_button);
		int toggling = ValueAnimator.getCurrentAnimationsCount(); // the animations have started, not moved on
		((EditText) menu.findViewById(R.id.home_searchbar_edittext)).setText("mo");
		await("search by name", () -> rows().size() == 1);
		assertEquals("Cid Moe", text(rows().get(0), R.id.contact_item_name_textview));
		// Moving the clock one second lets the search bar's animations finish before leaving
		// search mode.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		menu.onBackPressed(); // leaves search mode
		ShadowLooper.idleMainLooper();
		// Leaving search mode starts as many animations as entering it did.
		assertEquals(toggling, ValueAnimator.getCurrentAnimationsCount());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, menu.findViewById(R.id.home_searchbar_layout).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.home_filterstatus_button).getVisibility());
		// Leaving search mode also drops the text filter, so both contacts are listed again.
		assertEquals(2, rows().size());
	}

	@Test
	public void historyAndFavoritesFilters() {
		// The call from bob to ann is shown as missed, as the icon checked below shows.
		backend.addCall(bob.getJid(), ann.getJid(), null, false);
		backend.addFavorite(ann, cid);
		signIn(ann);
		open();
		// History is the filter shown when home opens, so bob's call is the only row.
		await("history row", () -> rows().size() == 1);
		assertEquals("Bob Ray", text(rows().get(0), R.id.contact_history_item_name_textview));
		assertEquals(R.drawable.ic_call_missed_32, shadowOf(image(rows().get(0), R.id.contact_history_item_event_imageview)).getCreatedFromResId());
		// Only cid is a favorite, so the favorites filter shows his row alone.
		tap(R.id.home_filterfavorites_button);
		assertEquals(1, rows().size());
		assertEquals("Cid Moe", text(rows().get(0), R.id.contact_item_name_textview));
	}

	@Test
	public void aHistoryTheBackendFailsToGiveIsNotAskedForWithoutEnd() {
		backend.failEndpoint("/call/history", "Service unavailable");
		signIn(ann);
		open();
		settle(); // the app's background work ends: no request after request for the history
		// With the history failing, no rows are shown.
		assertTrue(rows().isEmpty());
	}

	@Test
	public void aGatewayContactShowsAlsoWhenTheContactListFailedToLoad() {
		// ann is linked to a gateway identity that has fay as a friend, so fay can reach ann's
		// contacts only through the gateway.
		String facebook = backend.facebookIdentity("ann@fb.example", "Ann", "Lee");
		String fay = backend.addGatewayFriend(facebook, "fay", "Fay Moss");
		backend.linkGateway(ann, facebook);
		backend.failEndpoint("/contact/contacts", "Service unavailable");
		startCallService();
		storeLogin(ann); // signed in as the launcher does, the contacts' load failing
		// The general info is handed to the manager from the token service, as a launcher sign-in
		// would leave it.
		CybenexManager.getInstance().setGeneralInfo(LoginTokenService_.getInstance_(app).getGeneralInfo(), null);
		open();
		await("engine connected", () -> Peer.connectedJid() != null);
		settle();
		// fay's presence arriving through the engine is what adds her to the contacts, even though
		// the contact list failed to load.
		Peer.setPresence(fay, Presence.AVAILABLE);
		await("fay among the contacts", () -> CybenexManager.getInstance().getContactByJid(fay) != null);
		assertEquals("Fay Moss", CybenexManager.getInstance().getContactByJid(fay).getFullName());
	}

	@Test
	public void theStripOpensTheSelectedContactsScreens() {
		startCallService();
		signIn(ann);
		open();
		settle();
		// cid is made available so the status filter sorts him to the first row.
		Peer.setPresence(cid.getJid(), Presence.AVAILABLE);
		await("cid available", () -> CybenexManager.getInstance().getContact(cid.getCybenexId()) != null
				&& CybenexManager.getInstance().getContact(cid.getCybenexId()).getPresence() == Presence.AVAILABLE);
		tap(R.id.home_filterstatus_button);
		assertEquals("Cid Moe", text(rows().get(0), R.id.contact_item_name_textview));
		shadowOf(list).performItemClick(1); // Cid, after the header
		tap(R.id.home_launchchat_stripview);
		Intent chat = shadowOf(menu).getNextStartedActivity();
		assertEquals(Chat_.class.getName(), chat.getComponent().getClassName());
		assertEquals(cid.getCybenexId(), ((Contact) chat.getSerializableExtra("thisUser")).getCybenexId());

		// A video call is started for cid's JID and logs a CallContact event, checked as the
		// newest logged event.
		tap(R.id.home_launchvideocall_stripview);
		Intent call = shadowOf(menu).getNextStartedActivity();
		assertEquals(VideoCall_.class.getName(), call.getComponent().getClassName());
		assertEquals(cid.getJid(), call.getStringExtra("remoteJid"));
		assertEquals("CallContact", AppEventsLogger.getLoggedEvents().get(AppEventsLogger.getLoggedEvents().size() - 1)
				.getString(AppEventsLogger.EVENT_NAME_KEY));

		tap(R.id.home_sharephoto_stripview);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the gallery
		Intent pick = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent upload = shadowOf(menu).getNextStartedActivity();
		assertEquals(UploadActivity_.class.getName(), upload.getComponent().getClassName());
		// The upload screen receives the picked URI and the selected contact under these extra
		// keys.
		assertEquals(picked, upload.getParcelableExtra("com.cybenex.prace.UploadActivity.PendingFileUri"));
		assertEquals(cid.getCybenexId(),
				((Contact) upload.getSerializableExtra("com.cybenex.prace.UploadActivity.SelectedContact")).getCybenexId());
	}
}
