/*
 * Drives the gallery inside MenuActivity_: loading a further page on scroll, the photos filter,
 * narrowing to one contact's media, and opening a tile into DocumentDetailActivity_. ann receives
 * one photo and one text file from bob and 19 text files from cid, 21 media in all, so the first
 * page of 20 leaves one for the next page. Every grid count adds 2 for the spacer header and
 * footer, so grid position 1 holds the first media. Going home and back checks that the gallery
 * starts over from a single page with no filter.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Media;
import com.cybenex.standin.Account;
import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The grid's count includes its spacer header and footer. */
public class MediaGalleryTest extends AppTestCase {

	@Test
	public void galleryPagesFiltersPhotosShowsAContactsMediaAndOpensOne() throws Exception {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret1", "Bob", "Ray", "bobray");
		Account cid = backend.createAccount("cid@mail.example", "secret1", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		backend.makeContacts(ann, cid);
		String photo = shareFile(bob, "sea.png", MediaDocumentTest.png(), null, ann);
		shareFile(bob, "notes.txt", "n".getBytes(), null, ann);
		// 19 files here plus bob's two make 21: the first page shows 20 (2 + 20), and scrolling
		// brings it to 2 + 21.
		for (int i = 0; i < 19; i++)
			shareFile(cid, "c" + i + ".txt", ("c" + i).getBytes(), null, ann);
		signIn(ann);
		MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
		menu.findViewById(R.id.btn_gallery).performClick();
		await("first page", () -> grid(menu) != null && grid(menu).getCount() >= 2 + 20);
		await("documents' tiles loaded", () -> { // their loading animation stops once the type icon is in
			View tile = tile(grid(menu), "c18.txt");
			// Each tile's image background is an AnimationDrawable that runs while the tile loads;
			// a stopped one on the c18.txt tile shows that tile is done.
			return tile != null && !((AnimationDrawable) tile.findViewById(R.id.gallery_item_image_imageview).getBackground()).isRunning();
		});
		await("next page on scroll", () -> { // scrolled again until the grid has laid the page out
			// Scrolling to Integer.MAX_VALUE puts the grid at its bottom, which is what asks for
			// the next page.
			grid(menu).scrollTo(0, Integer.MAX_VALUE);
			return grid(menu).getCount() == 2 + 21;
		});

		// This button toggles the photos filter: the first click leaves only sea.png (2 + 1), and
		// the second click below shows all media again.
		menu.findViewById(R.id.gallery_imagebutton_document).performClick();
		await("photos only", () -> grid(menu).getCount() == 2 + 1);
		assertEquals(photo, ((Media) grid(menu).getItemAtPosition(1)).getHash());

		AutoCompleteTextView contacts = (AutoCompleteTextView) menu.findViewById(R.id.gallery_autocompletetextview_selectcontact);
		ListAdapter choices = contacts.getAdapter();
		// The search starts at row 1 and walks forward until bob's id matches, so bob must be in
		// the adapter from row 1 on.
		int bobRow = 1;
		while (!bob.getCybenexId().equals(((Contact) choices.getItem(bobRow)).getCybenexId()))
			bobRow++;
		// The listener is called directly with bob's row, as a pick from the dropdown would; only
		// the position is passed.
		contacts.getOnItemClickListener().onItemClick(null, null, bobRow, 0);
		// With the photos filter still on, bob's media are his single photo.
		await("bob's photos", () -> grid(menu).getCount() == 2 + 1);
		menu.findViewById(R.id.gallery_imagebutton_document).performClick();
		// The second click turns the photos filter off: bob's two media, with notes.txt at
		// position 1 and the photo at 2.
		await("bob's media", () -> grid(menu).getCount() == 2 + 2);
		assertEquals("notes.txt", ((Media) grid(menu).getItemAtPosition(1)).getFileName());

		// Position 2 is bob's photo, so the detail screen must be started with its hash.
		grid(menu).performItemClick(null, 2, 0);
		Intent detail = shadowOf(menu).getNextStartedActivity();
		assertEquals(DocumentDetailActivity_.class.getName(), detail.getComponent().getClassName());
		assertEquals(photo, detail.getStringExtra(DocumentDetailActivity.MEDIAHASH));

		menu.findViewById(R.id.btn_home).performClick();
		settle();
		menu.findViewById(R.id.btn_gallery).performClick();
		await("first page again", () -> grid(menu) != null && grid(menu).getCount() >= 2 + 20);
		settle();
		// After going home and back and letting work settle, exactly one page is shown and no
		// contact filter remains: 20 media plus header and footer.
		assertEquals(2 + 20, grid(menu).getCount());
	}

	/** The grid's tile showing the file, if laid out. */
	private static View tile(ViewGroup grid, String fileName) {
		// Only tiles that are laid out as children are searched, so a tile scrolled out of view is
		// not found.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i), R.id.gallery_item_filename_textview).contains(fileName))
				return grid.getChildAt(i);
		return null;
	}

	private static StaggeredGridView grid(MenuActivity_ menu) {
		return (StaggeredGridView) menu.findViewById(R.id.gallery_gridview_gallery);
	}
}
