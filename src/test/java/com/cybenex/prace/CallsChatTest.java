package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.cybenex.engine.Peer;
import com.cybenex.prace.model.CommentInfo;
import com.cybenex.rtcclient.WebrtcClient;
import com.cybenex.standin.Account;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J18: the chat with a contact: archive, sending, receiving (in the chat, elsewhere, in the background), sharing. */
public class CallsChatTest extends CallsTestCase {

	/**
	 * setup() takes the activity through create, start and resume. The controller is returned, not
	 * the activity, so that a test can later pause and stop it.
	 */
	private ActivityController<Chat_> openChat(Intent intent) {
		return Robolectric.buildActivity(Chat_.class, intent).setup();
	}

	/**
	 * Items are the adapter's CommentInfo rows. Position 0 is the top of the list, which is the
	 * oldest message once the older page is loaded.
	 */
	private static CommentInfo item(Chat chat, int position) {
		return (CommentInfo) chat.getList().getAdapter().getItem(position);
	}

	/**
	 * Uses count minus one, so callers wait for the list to hold items first; every call here
	 * comes after, or inside, an await on the list's contents.
	 */
	private static CommentInfo last(Chat chat) {
		return item(chat, chat.getList().getCount() - 1);
	}

	/** Plays Android's part: the task in front has this activity on top (CallClient asks for it). */
	private void inFront(Class<? extends Activity> activity) {
		// setTasks replaces the shadow's whole task list, so each call overrides the previous one
		// and only this activity is seen on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, activity);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}

	@Test
	public void theChatShowsTheArchivePageByPageSendsAndReceives() throws Exception {
		// 25 archived messages: every fifth one (5, 10, 15, 20, 25) goes from Ann to Bob and the
		// rest from Bob to Ann. That is why "old 25" carries Ann's id and "old 1" carries Bob's.
		for (int i = 1; i <= 25; i++)
			backend.storeChatMessage(i % 5 == 0 ? ann.getJid() : bob.getJid(), i % 5 == 0 ? bob.getJid() : ann.getJid(), "old " + i);
		Chat_ chat = openChat(new Intent(app, Chat_.class).putExtra("thisUser", bobContact())).get();
		assertEquals("Bob Ray", chat.tvContactName.getText().toString());
		// The first page is the newest messages, and only a lower bound of 20 is checked, not the
		// exact page size.
		await("the newest page", () -> chat.getList().getCount() >= 20);
		assertEquals("old 25", last(chat).getContent());
		assertEquals(ann.getCybenexId(), last(chat).getCybenexId());
		// Scrolling to the top loads the older page. Reaching exactly 25 means the remaining five
		// were added above, with "old 1" now at position 0.
		chat.getList().setSelection(0);
		await("the older page, at the top", () -> chat.getList().getCount() == 25);
		assertEquals("old 1", item(chat, 0).getContent());
		assertEquals(bob.getCybenexId(), item(chat, 0).getCybenexId());
		screenshot(chat, "chat");

		// A whitespace-only message counts as empty: an info is shown and nothing reaches Peer.
		chat.mMessage.setText("  ");
		chat.findViewById(R.id.chat_message_send_btn).performClick();
		await("the empty-message info", () -> shows(chat.getWindow().getDecorView(), app.getString(R.string.emptyMessage)));
		assertTrue(Peer.messagesSent().isEmpty());
		// The surrounding spaces are trimmed before sending. The message is appended to the list
		// and the field is cleared.
		chat.mMessage.setText(" Hello Bob ");
		chat.findViewById(R.id.chat_message_send_btn).performClick();
		assertEquals(List.of(new Peer.Message(bob.getJid(), "Hello Bob")), Peer.messagesSent());
		assertEquals("Hello Bob", last(chat).getContent());
		assertEquals("", chat.mMessage.getText().toString());

		// With the chat on top, an incoming message goes straight into the list and raises no
		// toast.
		inFront(Chat_.class);
		Peer.sendMessage(bob.getJid(), "Hi Ann");
		await("the message in the open chat", () -> "Hi Ann".equals(last(chat).getContent()));
		assertEquals(bob.getCybenexId(), last(chat).getCybenexId());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void elsewhereAMessageToastsInTheBackgroundItNotifiesAndTheChatSharesAFile() {
		// The first chat is paused and stopped with the menu in front, so a message from Bob
		// becomes a toast, "Bob: " followed by the text.
		ActivityController<Chat_> earlier = openChat(new Intent(app, Chat_.class).putExtra("thisUser", bobContact()));
		earlier.pause().stop();
		inFront(MenuActivity_.class);
		Peer.sendMessage(bob.getJid(), "Are you there?");
		await("the toast", () -> "Bob: Are you there?".equals(ShadowToast.getTextOfLatestToast()));
		// An anonymous caller, not in the contact list, writes too.
		Account guest = backend.createAnonymous("Gus", "Guest");
		Peer.sendMessage(guest.getJid(), "Anyone there?");
		// Only the text after the sender's name is checked, since the guest is not a listed
		// contact.
		await("the guest's toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(": Anyone there?"));

		// Marking the app's own process as IMPORTANCE_CACHED makes it count as in the background,
		// so the next message raises a notification instead of a toast.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		Peer.sendMessage(bob.getJid(), "Call me");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is read under id 0, and the visitor's later one is read under the same
		// id.
		await("the notification", () -> shadowOf(manager).getNotification(0) != null);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("Call me", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's saved intent opens Bob's chat. Its archive holds exactly Bob's two
		// messages, "Are you there?" and "Call me", and not the guest's.
		Chat_ chat = openChat(shadowOf(notification.contentIntent).getSavedIntent()).get();
		assertEquals("Bob Ray", chat.tvContactName.getText().toString());
		await("the chat's archive", () -> chat.getList().getCount() == 2 && "Call me".equals(last(chat).getContent()));

		// Share starts an ACTION_GET_CONTENT pick for a result. Feeding back a file URI makes the
		// chat start UploadActivity_ with that URI and Bob's contact as extras.
		chat.findViewById(R.id.chat_share_btn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri file = Uri.parse("file:///sdcard/notes.txt");
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
		Intent upload = shadowOf(chat).getNextStartedActivity();
		assertEquals(UploadActivity_.class.getName(), upload.getComponent().getClassName());
		assertEquals(file, upload.getParcelableExtra("com.cybenex.prace.UploadActivity.PendingFileUri"));
		assertEquals(bob.getCybenexId(), ((com.cybenex.prace.model.Contact) upload.getSerializableExtra("com.cybenex.prace.UploadActivity.SelectedContact")).getCybenexId());

		// A first message from another anonymous caller, no contact yet to chat with: the notification opens the start.
		Account visitor = backend.createAnonymous("Vic", "Visitor");
		// The visitor has no contact to chat with, so this notification's intent targets
		// StartActivity_ instead of a chat.
		Peer.sendMessage(visitor.getJid(), "Hello from the site");
		await("the visitor's notification", () -> "Hello from the site".equals(
				String.valueOf(shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
		Intent opens = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(StartActivity_.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void withNoXmppCallbackTheArchiveAndMessagesAreDropped() {
		// With the callbacks set to null, neither the stored archive nor Bob's new message reaches
		// the list. Idling the main looper first runs any posted work before the empty count is
		// checked.
		WebrtcClient.getCurrentInstance().setXmppCallbacks(null);
		backend.storeChatMessage(bob.getJid(), ann.getJid(), "old one");
		Chat_ chat = openChat(new Intent(app, Chat_.class).putExtra("thisUser", bobContact())).get();
		Peer.sendMessage(bob.getJid(), "Hi Ann");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, chat.getList().getCount());
	}
}
