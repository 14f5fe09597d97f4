/*
 * Fades a group of views in or out together, and each call to anim switches between the two. Each
 * run builds one alpha animator per view and plays them all in one set. The set's single listener
 * shows the views at the start; at the end it hides them or leaves them shown, then flips the
 * hidden flag. createFadeAnimation reads that flag when it builds each animator, so the view list
 * and the flag are state shared by anim, the factory and the listener.
 */
package com.cybenex.prace.anim;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FadeAnimation {

	private AnimatorSet mSet;
	private List<View> mViews = new ArrayList<View>();
	/**
	 * True after a completed fade-out. It flips only in onAnimationEnd, so while a run is playing
	 * it still holds the state from before that run.
	 */
	boolean mIsHidden = false;

	public FadeAnimation(View... views) {
		mViews = new ArrayList<View>(Arrays.asList(views));
		mSet = new AnimatorSet();

		mSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				for (View view : mViews) {
					view.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				for (View view : mViews) {
					// Views stay VISIBLE after a fade-in and become GONE after a fade-out, so
					// faded-out views take no layout space.
					view.setVisibility(mIsHidden ? View.VISIBLE : View.GONE);
				}
				mIsHidden = !mIsHidden;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	public void addView(View view) {
		mViews.add(view);
	}

	public void anim() {
		if (mSet.isRunning()) {
			mSet.cancel();
		}
		// A set keeps every animator it was given: this run's go into a new set, with the same
		// listener, or the earlier runs' would play again with them.
		Animator.AnimatorListener listener = mSet.getListeners().get(0);
		mSet = new AnimatorSet();
		mSet.addListener(listener);

		List<Animator> animators = new ArrayList<Animator>();
		for (View view : mViews) {
			animators.add(createFadeAnimation(view));
		}

		mSet.playTogether(animators);
		mSet.start();
	}

	public Animator createFadeAnimation(final View v) {

		// Alpha runs from 1 to 0 when the views are shown and from 0 to 1 when they are hidden,
		// for 500 ms with easing at both ends.
		ValueAnimator animation = ValueAnimator.ofFloat(mIsHidden ? 0.0f : 1.0f, mIsHidden ? 1.0f : 0.0f);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			LinearLayout.LayoutParams params;

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				ViewHelper.setAlpha(v, (Float) valueAnimator.getAnimatedValue());
			}
		});
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());

		return animation;
	}

	public boolean isHidden() {
		return mIsHidden;
	}
}
