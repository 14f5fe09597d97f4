/*
 * Covers sharing a file from home through UploadActivity_. The first test picks a contact on home,
 * receives a file from the system content picker, uploads it, adds one more contact and one e-mail
 * address, and checks what the backend keeps. The second test opens the upload screen straight
 * from an intent with no one chosen and expects a refusal. Robolectric records started activities
 * instead of running them, so each recorded intent is used to build the next activity. The row
 * helpers find an account's row in a contact adapter by matching ids.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybenex.prace.model.Contact;
import com.cybenex.standin.Account;
import com.cybenex.standin.Items;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MediaShareTest extends AppTestCase {

	/** Home strip with a contact selected, the browser picks a file, one more contact and an address are added. */
	@Test
	public void pickedFileIsUploadedAndSharedWithTheChosenPeople() throws Exception {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		Account cid = backend.createAccount("cid@mail.example", "secret1", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		backend.makeContacts(ann, cid);
		signIn(ann);
		MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
		menu.findViewById(R.id.home_filtersearch_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView contacts = (ListView) menu.findViewById(R.id.home_contacts_listview);
		// Row 0 of the home list is its header, so the search for bob starts at 1.
		contacts.performItemClick(null, row(contacts, bob, 1), 0);
		menu.findViewById(R.id.home_sharefile_stripview).performClick();
		// The strip starts the picker for a result, which gives the intent that receiveResult
		// needs to answer.
		Intent picker = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		File file = new File(app.getCacheDir(), "notes.txt");
		Files.writeString(file.toPath(), "shared notes");
		// The picked file comes back as a file URI into the app's cache dir; the menu then starts
		// UploadActivity_ with it.
		shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		UploadActivity_ upload = Robolectric.buildActivity(UploadActivity_.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
		TextView info = (TextView) upload.findViewById(R.id.upload_info_textview);
		await("uploaded", () -> info.getText().toString().equals(upload.getString(R.string.upload_fileuploaded)));
		// The progress bar ends at 100 once the upload is reported.
		assertEquals(100, ((ProgressBar) upload.findViewById(R.id.upload_progress_progressbar)).getProgress());

		AutoCompleteTextView with = (AutoCompleteTextView) upload.findViewById(R.id.upload_sharewith_autocompletetextview);
		// The autocomplete adapter has no header, so its search starts at row 0.
		with.getOnItemClickListener().onItemClick(null, null, row(with.getAdapter(), cid, 0), 0);
		TextView mails = (TextView) upload.findViewById(R.id.upload_selected_mail);
		Crouton.cancelAllCroutons(); // its queue outlives a test: one left by an earlier test would hold ours
		// "dan@" is not a valid address: an alert is shown and nothing is added to the address
		// text.
		enter(with, "dan@");
		await("wrong address alert", () -> shows(upload.getWindow().getDecorView(), upload.getString(R.string.upload_wrongmail)));
		assertEquals("", mails.getText().toString());
		enter(with, "dan@mail.example");
		// Accepted addresses are added to the text, each followed by a space.
		assertEquals("dan@mail.example ", mails.getText().toString());
		((TextView) upload.findViewById(R.id.upload_description_editext)).setText("Read this");
		screenshot(upload, "upload");
		upload.findViewById(R.id.upload_action_button).performClick();

		// The share is awaited on the backend side, since the request runs in the background.
		await("space", () -> !backend.media().isEmpty());
		Items.MediaItem media = backend.media().get(0);
		assertEquals("shared notes", new String(media.file().data()));
		assertEquals("Read this", media.comment());
		// dan is not an account, so he is kept only as an address, while bob (chosen on home) and
		// cid (chosen here) each get a share.
		assertEquals(Set.of("dan@mail.example"), media.emails());
		assertEquals(Set.of(bob.getCybenexId(), cid.getCybenexId()),
				media.shares().stream().map(Items.Share::toId).collect(Collectors.toSet()));
		// The info text is cleared once the share is done.
		await("shared", () -> info.getText().length() == 0);
	}

	/** No contact and no address: the backend refuses the share, the screen says so and nothing is kept. */
	@Test
	public void nothingChosenIsRefused() throws Exception {
		signIn(backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee"));
		File file = new File(app.getCacheDir(), "notes.txt");
		Files.writeString(file.toPath(), "shared notes");
		// Starting the screen with only PENDING_FILE means no contact and no address are chosen.
		Intent intent = new Intent(app, UploadActivity_.class).putExtra(UploadActivity.PENDING_FILE, Uri.fromFile(file));
		UploadActivity_ upload = Robolectric.buildActivity(UploadActivity_.class, intent).setup().get();
		TextView info = (TextView) upload.findViewById(R.id.upload_info_textview);
		await("uploaded", () -> info.getText().toString().equals(upload.getString(R.string.upload_fileuploaded)));
		upload.findViewById(R.id.upload_action_button).performClick();
		await("refused", () -> info.getText().toString().equals(upload.getString(R.string.upload_error)));
		assertTrue(backend.media().isEmpty());
		// The action button is enabled again after the refusal, so sharing can be tried once more.
		assertTrue(upload.findViewById(R.id.upload_action_button).isEnabled());
	}

	/**
	 * Walks forward from the given row until the account's id matches; the account must be present
	 * from that row on.
	 */
	private static int row(ListAdapter adapter, Account account, int from) {
		int row = from;
		while (!account.getCybenexId().equals(((Contact) adapter.getItem(row)).getCybenexId()))
			row++;
		return row;
	}

	private static int row(ListView list, Account account, int from) {
		return row(list.getAdapter(), account, from);
	}

	private static void enter(TextView field, String text) {
		field.setText(text);
		// Both the down and the up event of Enter are sent, as a keyboard would send them.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}
}
