/*
 * Plays an entrance animation over the visible children of a strip layout. displayMovement builds
 * one staggered animator per visible child and plays them together as one AnimatorSet. That set is
 * kept in the static sRunning, which the next call cancels first and the end listener clears.
 */
package com.cybenex.prace;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the children of the home strip into view one after the other: each StripView drops down
 * from above the strip, the other children fade in. A new call restarts the movement.
 */
public class StripAnimation {

	/**
	 * Each child animates for 300 ms, and each visible child starts 60 ms after the one before.
	 * With four visible children, the last starts at 180 ms and all have ended by 480 ms.
	 */
	private static final long DURATION = 300;
	private static final long STAGGER = 60;

	/**
	 * The running movement, cancelled when a new one starts so two never drive the same views.
	 */
	private static AnimatorSet sRunning;

	public void displayMovement(ViewGroup stripLayout) {
		if (sRunning != null) {
			sRunning.cancel();
			sRunning = null;
		}
		List<Animator> animators = new ArrayList<Animator>();
		int visible = 0;
		for (int i = 0; i < stripLayout.getChildCount(); i++) {
			View child = stripLayout.getChildAt(i);
			// Hidden children are skipped and do not advance the stagger, so the visible ones stay
			// evenly spaced.
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			Animator animator = (child instanceof StripView)
					? ObjectAnimator.ofFloat(child, "displayProgress", 0f, 1f)
					: ObjectAnimator.ofFloat(child, "alpha", 0f, 1f);
			animator.setDuration(DURATION);
			animator.setStartDelay(STAGGER * visible++);
			animators.add(animator);
		}
		if (animators.isEmpty()) {
			return;
		}
		AnimatorSet set = new AnimatorSet();
		set.setInterpolator(new DecelerateInterpolator());
		set.playTogether(animators);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Drops the views once done, so the static field keeps nothing alive.
				if (sRunning == animation) {
					sRunning = null;
				}
			}
		});
		sRunning = set;
		set.start();
	}
}
