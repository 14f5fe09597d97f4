/*
 * Checks that the launcher's tutorial steps show once only: a first launch puts one ShowcaseView
 * directly under the decor view, its OK swaps it for a second, the second's OK leaves none, and a
 * later launch shows none. launch and ok drain the main looper so each check sees settled views.
 */
package com.jalnovia.showcaseview;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;

import com.cybenex.prace.StartActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseViewsTest {

	private static Activity launch() {
		Activity a = Robolectric.buildActivity(StartActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Only the decor view's direct children are looked at.
	 */
	private static ShowcaseView overlay(Activity a) {
		ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++)
			if (decor.getChildAt(i) instanceof ShowcaseView)
				return (ShowcaseView) decor.getChildAt(i);
		return null;
	}

	/** Taps the step's OK button (its only child). */
	private static void ok(ShowcaseView step) {
		step.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void oneShotStepsShowOnceOnly() {
		Activity first = launch();
		ShowcaseView step1 = overlay(first);
		assertNotNull(step1);
		ok(step1);
		ShowcaseView step2 = overlay(first);
		assertNotNull(step2);
		assertNotSame(step1, step2);
		ok(step2);
		assertNull(overlay(first));

		assertNull(overlay(launch()));
	}
}
