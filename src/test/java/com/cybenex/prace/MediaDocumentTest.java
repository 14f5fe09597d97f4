/*
 * Drives the document detail screen against the backend through DocumentDetailActivity_, started
 * with a media hash in its intent. One test opens a shared picture, reads its comment, posts
 * another, forwards the media to a second contact and goes into and out of full-screen viewing.
 * The other test checks that a media the signed-in user has no share on closes the screen, and
 * that a comment sent without a network is taken back. Each test creates accounts and shares
 * through the backend, signs in, and then reads views by id once an awaited condition holds, since
 * loading runs off the main thread. png() is also used by MediaGalleryTest.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.cybenex.prace.model.CommentInfo;
import com.cybenex.standin.Account;
import com.cybenex.standin.Items;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class MediaDocumentTest extends AppTestCase {

	@Test
	public void commentIsPostedAndShownAndForwardIsKept() throws Exception {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		Account cid = backend.createAccount("cid@mail.example", "secret1", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		// ann is made a contact of cid as well, so the share dialog further down has cid to
		// forward to.
		backend.makeContacts(ann, cid);
		// The share's own text "Look" becomes the first comment the screen lists, which is why one
		// comment is expected before any is posted.
		String hash = shareFile(bob, "sea.png", png(), "Look", ann);
		signIn(ann);
		// The media hash under MEDIAHASH is the only input the screen is given.
		Intent intent = new Intent(app, DocumentDetailActivity_.class).putExtra(DocumentDetailActivity.MEDIAHASH, hash);
		DocumentDetailActivity_ detail = Robolectric.buildActivity(DocumentDetailActivity_.class, intent).setup().get();
		TextView name = (TextView) detail.findViewById(R.id.docdetails_name_textview);
		await("media", () -> "sea.png".equals(name.getText().toString()));
		ImageView picture = (ImageView) detail.findViewById(R.id.docdetails_content_imageview);
		await("picture and comments", () -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // Picasso delivers its images in 200 ms batches
			// comments(detail) is null until the pager has inflated a page holding the comment
			// list, so it is checked before its count.
			return picture.getDrawable() instanceof BitmapDrawable && comments(detail) != null
					&& comments(detail).getCount() == 1;
		});
		assertEquals("Look", ((CommentInfo) comments(detail).getItemAtPosition(0)).getContent());
		screenshot(detail, "document");
		((TextView) detail.findViewById(R.id.docdetails_sendcomment_edittext)).setText("Nice");
		detail.findViewById(R.id.docdetails_sendcomment_button).performClick();
		// The new comment is looked up on the share between ann and bob, the one the screen
		// opened; index 1 follows the original "Look".
		Items.Share share = backend.mediaByHash(hash).shareBetween(ann.getCybenexId(), bob.getCybenexId());
		await("comment kept", () -> share.comments().size() == 2);
		assertEquals("Nice", share.comments().get(1).content());
		await("comment shown", () -> comments(detail).getCount() == 2);

		detail.findViewById(R.id.docdetails_share_button).performClick();
		// The share button opens a contact picker dialog; the await below shows that its first
		// item leads to a share between ann and cid.
		AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(pick).clickOnItem(0);
		await("forward kept", () -> backend.mediaByHash(hash).shareBetween(ann.getCybenexId(), cid.getCybenexId()) != null);

		View progress = detail.findViewById(R.id.docdetails_progress);
		await("forward done", () -> progress.getVisibility() != View.VISIBLE); // taps are ignored till then
		// After the forward, the media is loaded again and its contacts grid grows to two entries.
		await("media reloaded", () -> ((GridView) detail.findViewById(R.id.docdetails_contacts_gridview)).getCount() == 2);
		((TextView) detail.findViewById(R.id.docdetails_sendcomment_edittext)).setText("Thanks");
		detail.findViewById(R.id.docdetails_sendcomment_button).performClick();
		// shown() reads every page the pager holds, because comments(detail) returns only the
		// first comment list found.
		await("comment after the forward shown", () -> shown(detail).contains("Thanks"));

		// Tapping the picture hides the chrome; after one second of animation the name view is
		// GONE.
		picture.performClick();
		ShadowLooper.idleMainLooper();
		int fading = ValueAnimator.getCurrentAnimationsCount(); // the animations have started, not moved on
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, name.getVisibility());
		detail.onBackPressed(); // the chrome fades in again, and the picture's matrix goes back
		// Idling without moving the clock lets the back press start its animators without ending
		// them, so the count can be compared with the one taken at fade-out.
		ShadowLooper.idleMainLooper();
		assertEquals("the chrome's animators and the matrix's", fading + 1, ValueAnimator.getCurrentAnimationsCount());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, name.getVisibility());
		// An alpha of exactly 1 shows that the fade-in ran to its end.
		assertEquals(1f, name.getAlpha(), 0f);
	}

	/** A media the server refuses closes the screen; a comment the server did not get is taken back, and said so. */
	@Test
	public void failuresAreToldAndUndone() throws Exception {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		Account cid = backend.createAccount("cid@mail.example", "secret1", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		// bob and cid are contacts, but ann and cid are not, so the media bob shares with cid
		// alone has no share for ann.
		backend.makeContacts(bob, cid);
		String hash = shareFile(bob, "sea.png", png(), "Look", ann);
		String notAnns = shareFile(bob, "cid.png", png(), null, cid);
		signIn(ann);
		DocumentDetailActivity_ refused = Robolectric.buildActivity(DocumentDetailActivity_.class,
				new Intent(app, DocumentDetailActivity_.class).putExtra(DocumentDetailActivity.MEDIAHASH, notAnns)).setup().get();
		// The screen opened on a media ann has no share on must finish by itself.
		await("refused media closes", refused::isFinishing);

		DocumentDetailActivity_ detail = Robolectric.buildActivity(DocumentDetailActivity_.class,
				new Intent(app, DocumentDetailActivity_.class).putExtra(DocumentDetailActivity.MEDIAHASH, hash)).setup().get();
		await("comments", () -> shown(detail).equals(List.of("Look")));
		// With no active network info, the app sees no connection when the comment is sent.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((TextView) detail.findViewById(R.id.docdetails_sendcomment_edittext)).setText("Nice");
		detail.findViewById(R.id.docdetails_sendcomment_button).performClick();
		// The crouton text is the login_error string followed directly by "Error Network".
		await("error told", () -> croutons(detail).contains(detail.getString(R.string.login_error) + "Error Network"));
		// The comment shown when it was sent is removed again, leaving only "Look".
		await("comment taken back", () -> shown(detail).equals(List.of("Look")));
	}

	/** The comments of the pages the pager holds. */
	private static List<String> shown(DocumentDetailActivity_ detail) {
		List<String> out = new ArrayList<>();
		ViewGroup pager = (ViewGroup) detail.findViewById(R.id.docdetails_chat_viewpager);
		// Only the pages the pager currently holds as children are read; pages without a comment
		// list are skipped by the null check.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.sharingcomment_listview);
			for (int j = 0; list != null && j < list.getAdapter().getCount(); j++)
				out.add(((CommentInfo) list.getAdapter().getItem(j)).getContent());
		}
		return out;
	}

	/**
	 * findViewById returns the first matching list in the hierarchy, or null before any page
	 * exists.
	 */
	private static ListView comments(DocumentDetailActivity_ detail) {
		return (ListView) detail.findViewById(R.id.sharingcomment_listview);
	}

	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 40 by 30 bitmap filled with blue and encoded as PNG gives a real image that decoders
		// and Picasso can load; PNG ignores the quality argument of 100.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
