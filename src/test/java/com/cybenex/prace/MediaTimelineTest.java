/*
 * Exercises the timeline: the global one in MenuActivity_, which loads a further page on scroll
 * and opens documents and authors, a contact's timeline opened from home's strip, two races where
 * a second contact's timeline opens while another request is still pending, and a backend failure
 * that must not crash the app. Races are staged by holding the backend's monitor, so requests
 * started inside the synchronized block cannot be answered until it ends. Paging is checked
 * against the task counts of AndroidAnnotations' BackgroundExecutor, which show how many loads
 * were started.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Timeline;
import com.cybenex.standin.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MediaTimelineTest extends AppTestCase {

	@Test
	public void timelineLoadsTheNextPageOnScrollAndOpensDocumentsAndAuthors() throws Exception {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		Account cid = backend.createAccount("cid@mail.example", "secret1", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		// The events come to 15: 13 shares from bob plus the friendships with bob and cid. The
		// first page shows 12, newest first, and the next page adds the last 3.
		String first = shareFile(bob, "first.txt", "one".getBytes(), "hi", ann);
		for (int i = 0; i < 12; i++)
			shareFile(bob, "n" + i + ".txt", ("x" + i).getBytes(), null, ann);
		backend.makeContacts(ann, cid);
		backend.deleteFriendRequest(cid.getJid(), ann.getJid()); // the newest event's author is no contact now
		signIn(ann);
		MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
		menu.findViewById(R.id.btn_timeline).performClick();
		await("first page", () -> list(menu) != null && list(menu).getCount() == 12);
		// The newest event is ann's friendship with cid, made after bob's shares.
		assertEquals("friendship", ((Timeline.Event) list(menu).getItemAtPosition(0)).getType());

		settle();
		ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
		long done = background.getCompletedTaskCount(); // a task just handed to a thread is not in getTaskCount yet
		ListView list = list(menu);
		list.setSelection(11); // scrolled to the bottom: the list lays out, the looper runs later
		// Measuring and laying out at the current size makes the list apply the selection now, so
		// its scroll handling sees the bottom and starts the next load.
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// The page comes in on a background thread; till the main looper runs, the list has not been told.
		for (long end = System.currentTimeMillis() + 10000; background.getCompletedTaskCount() == done
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		// Exactly one task was handed to the executor since the snapshot, so reaching the bottom
		// asked for the next page only once.
		assertEquals("the next page asked for once", done + 1, background.getTaskCount());
		// Before the main looper runs, the list's count still agrees with its adapter's, so the
		// adapter was not changed from the background thread.
		assertEquals("rows the list knows of", list.getCount(), list.getAdapter().getCount());
		await("second page", () -> list.getCount() == 15);
		// In the order traced above, position 13 is first.txt and position 14, the oldest, is
		// ann's friendship with bob.
		list.performItemClick(null, 13, 0);
		Intent document = shadowOf(menu).getNextStartedActivity();
		assertEquals(DocumentDetailActivity_.class.getName(), document.getComponent().getClassName());
		assertEquals(first, document.getStringExtra(DocumentDetailActivity.MEDIAHASH));
		list.performItemClick(null, 14, 0);
		Intent author = shadowOf(menu).getNextStartedActivity();
		assertEquals(Friendship_.class.getName(), author.getComponent().getClassName());
		assertEquals("friendship", ((Timeline.Event) author.getSerializableExtra("thisEvent")).getType());
		// The friendship event opens Friendship_, with the event and its author passed as extras.
		assertEquals(bob.getCybenexId(), ((Contact) author.getSerializableExtra("theAuthor")).getCybenexId());
	}

	@Test
	public void homeOpensTheTimelineSharedWithTheSelectedContact() throws Exception {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		Account cid = backend.createAccount("cid@mail.example", "secret1", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		backend.makeContacts(ann, cid);
		shareFile(bob, "bob.txt", "b".getBytes(), null, ann);
		shareFile(cid, "cid.txt", "c".getBytes(), null, ann);
		signIn(ann);
		MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
		menu.findViewById(R.id.home_filtersearch_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView contacts = (ListView) menu.findViewById(R.id.home_contacts_listview);
		// Row 0 is the header, and bob is either row 1 or row 2 depending on the contact order.
		int bobRow = ((Contact) contacts.getItemAtPosition(1)).getCybenexId().equals(bob.getCybenexId()) ? 1 : 2;
		contacts.performItemClick(null, bobRow, 0);
		menu.findViewById(R.id.home_launchtimeline_stripview).performClick();
		TimelineActivity_ timeline = Robolectric.buildActivity(TimelineActivity_.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView list = (ListView) timeline.findViewById(R.id.timeline_listview);
		// bob's timeline holds his share and his friendship with ann; cid's cid.txt is left out.
		await("timeline shared with bob", () -> list.getCount() == 2);
		assertEquals("bob.txt", ((Timeline.Event) list.getItemAtPosition(0)).getFileName());
		assertEquals("friendship", ((Timeline.Event) list.getItemAtPosition(1)).getType());
	}

	@Test
	public void aContactOpenedWhileAnotherOnesTimelineLoadsShowsItsOwn() throws Exception {
		Account[] annBobCid = accountsSharing(1);
		// The backend answers under its lock: held, bob's timeline is still on its way when cid's is opened.
		ListView cids;
		synchronized (backend) {
			// bob's timeline request is started and blocked; cid's is started after it, so both
			// are answered once the lock is released.
			timelineOf(annBobCid[1]);
			cids = timelineOf(annBobCid[2]);
		}
		// cid's list must show cid's two events (cid.txt and the friendship), not bob's answer,
		// which arrives as well.
		await("cid's timeline", () -> cids.getCount() == 2 && "cid.txt".equals(fileAt(cids, 0)));
	}

	@Test
	public void aContactOpenedWhileAnotherOnesNextPageLoadsShowsItsOwn() throws Exception {
		// With 12 files bob has 13 events, one more than the first page, so selecting row 11 asks
		// for a second page.
		Account[] annBobCid = accountsSharing(12);
		ListView bobs = timelineOf(annBobCid[1]);
		await("bob's first page", () -> bobs.getCount() == 12);
		ListView cids;
		synchronized (backend) { // bob's next page is on its way when cid's timeline is opened
			// Selecting the last row and idling starts bob's next-page request, which is held by
			// the lock.
			bobs.setSelection(11);
			shadowOf(Looper.getMainLooper()).idle();
			cids = timelineOf(annBobCid[2]);
		}
		await("cid's timeline", () -> cids.getCount() == 2 && "cid.txt".equals(fileAt(cids, 0)));
	}

	@Test
	public void aTimelineTheBackendFailsToGiveDoesNotCrashTheApp() {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		signIn(ann);
		// Every request to the global timeline endpoint fails with this message.
		backend.failEndpoint("/timeline/global", "Service unavailable");
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e)); // on a device: the app ends
		try {
			MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
			menu.findViewById(R.id.btn_timeline).performClick();
			settle();
		} finally {
			// The earlier handler is put back even if the test throws, so later tests are not
			// affected by this one.
			Thread.setDefaultUncaughtExceptionHandler(device);
		}
		// No exception from any thread reached the handler while the failing timeline was opened
		// and worked through.
		assertEquals(List.of(), crashes);
	}

	/** Ann signed in, with contacts bob (who shared files with her) and cid (who shared cid.txt). */
	private Account[] accountsSharing(int bobsFiles) throws Exception {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		Account cid = backend.createAccount("cid@mail.example", "secret1", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		backend.makeContacts(ann, cid);
		// bob's files are shared before cid.txt, so cid.txt is the newest file event.
		for (int i = 0; i < bobsFiles; i++)
			shareFile(bob, "b" + i + ".txt", ("b" + i).getBytes(), null, ann);
		shareFile(cid, "cid.txt", "c".getBytes(), null, ann);
		signIn(ann);
		settle();
		return new Account[] { ann, bob, cid };
	}

	/** The list of TimelineActivity_ opened on the account's contact, as home's strip opens it. */
	private ListView timelineOf(Account account) {
		// The contact is taken from CybenexManager's cache, which signIn and settle are relied on
		// to fill.
		Contact contact = CybenexManager.getInstance().getContact(account.getCybenexId());
		TimelineActivity_ timeline = Robolectric.buildActivity(TimelineActivity_.class,
				TimelineActivity_.intent(app).contact(contact).get()).setup().get();
		return (ListView) timeline.findViewById(R.id.timeline_listview);
	}

	private static String fileAt(ListView list, int position) {
		return ((Timeline.Event) list.getItemAtPosition(position)).getFileName();
	}

	private static ListView list(MenuActivity_ menu) {
		return (ListView) menu.findViewById(R.id.timeline_listview);
	}
}
