/*
 * A single test that seeds backend, launches StartActivity_ with no stored login, drains the main
 * looper and reports what is on screen; print walks the view tree for the console text.
 */
package com.cybenex.prace;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybenex.standin.Account;
import com.jalnovia.showcaseview.ShowcaseView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: `mvn -q test -Dtest=StartApp`. Against the backend stand-in (started by the harness),
 * with two demo accounts that are contacts, the launcher opens signed out, as on a first start.
 * Prints the texts on screen and writes target/screens/start.png.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Account ann = backend.createAccount("ann@demo.example", "demo1234", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@demo.example", "demo1234", "Bob", "Ray", "bobray");
		// Each account becomes a contact of the other.
		backend.makeContacts(ann, bob);
		System.out.println("Backend stand-in at " + backend.url() + ", demo accounts " + ann.getEmail() + " and "
				+ bob.getEmail() + " (password demo1234)");

		StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
		// Runs the tasks queued on the main looper, so work posted during setup is on screen
		// before printing.
		ShadowLooper.idleMainLooper();
		System.out.println("On screen (" + start.getClass().getSimpleName() + "):");
		print(start.getWindow().getDecorView());
		File png = screenshot(start, "start");
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden view is skipped with all its children, so nothing inside it prints.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// The overlay is only marked, and its children are still walked, so its texts print below
		// the marker.
		if (view instanceof ShowcaseView)
			System.out.println("  [tutorial overlay]");
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
