/*
 * Switches a home bar between a search field and three filter buttons by animating their
 * LinearLayout weights together, one call to anim per switch. anim starts a set holding one
 * animator for the search bar and one for each button. Each animator reads the search-mode flag as
 * it is built, so all of them run in the same direction. The set's single listener makes every
 * view visible at the start, so both sides show while the weights change. At the end it hides the
 * side being left and flips the flag.
 */
package com.cybenex.prace.anim;

import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.cybenex.prace.R;

import java.util.ArrayList;
import java.util.List;

public class HomeSearchAnimator {

	private View mSearchView;
	private EditText mSearchEditText;
	private List<View> mButtons = new ArrayList<View>();
	private AnimatorSet mSet;
	/**
	 * Taken from whether the search bar is visible when this object is made, so the first switch
	 * goes the right way for the layout as it stands.
	 */
	boolean mIsInSearchMode = false;

	public HomeSearchAnimator(View rootView) {
		mSearchView = rootView.findViewById(R.id.home_searchbar_layout);
		mSearchEditText = (EditText) mSearchView
				.findViewById(R.id.home_searchbar_edittext);

		mButtons.clear();
		mButtons.add(rootView.findViewById(R.id.home_filterhistory_button));
		mButtons.add(rootView.findViewById(R.id.home_filterstatus_button));
		mButtons.add(rootView.findViewById(R.id.home_filterfavorites_button));
		mIsInSearchMode = mSearchView.getVisibility() == View.VISIBLE;

		mSet = new AnimatorSet();

		mSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				mSearchView.setVisibility(View.VISIBLE);
				for (View button : mButtons) {
					button.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// mIsInSearchMode still holds the state from before this run. Leaving search hides
				// the bar and shows the buttons; entering does the opposite.
				mSearchView.setVisibility(mIsInSearchMode ? View.GONE
						: View.VISIBLE);
				for (View button : mButtons) {
					button.setVisibility(mIsInSearchMode ? View.VISIBLE
							: View.GONE);
				}

				mIsInSearchMode = !mIsInSearchMode;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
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

		// The flag is true here when this run leaves search mode, so the query is cleared as the
		// bar closes.
		if (mIsInSearchMode)
			mSearchEditText.setText("");

		List<Animator> animators = new ArrayList<Animator>();
		animators.add(createSearchViewAnimation());
		for (View button : mButtons) {
			animators.add(createButtonAnimation(button));
		}

		mSet.playTogether(animators);
		mSet.start();
	}

	public Animator createSearchViewAnimation() {

		// The search weight goes from 0 to 5 when entering search and from 5 to 0 when leaving.
		// When entering, each button goes from 1 to 0, so the bar's share among these four views
		// grows from 0 of 3 to 5 of 5.
		ValueAnimator animationSearch = ValueAnimator.ofFloat(
				mIsInSearchMode ? 5.0f : 0.0f, mIsInSearchMode ? 0.0f : 5.0f);
		animationSearch
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					LinearLayout.LayoutParams params;

					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						// The new weight is written back through setLayoutParams so the parent
						// lays the row out again on each frame.
						params = (LinearLayout.LayoutParams) mSearchView
								.getLayoutParams();
						params.weight = (Float) valueAnimator
								.getAnimatedValue();
						mSearchView.setLayoutParams(params);
					}
				});
		animationSearch.setDuration(500);
		// OvershootInterpolator carries the weight past its end value before settling back onto
		// it.
		animationSearch.setInterpolator(new OvershootInterpolator());

		return animationSearch;
	}

	public Animator createButtonAnimation(final View v) {

		ValueAnimator animationButton = ValueAnimator.ofFloat(
				mIsInSearchMode ? 0.0f : 1.0f, mIsInSearchMode ? 1.0f : 0.0f);
		animationButton
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					LinearLayout.LayoutParams params;

					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						params = (LinearLayout.LayoutParams) v
								.getLayoutParams();
						params.weight = (Float) valueAnimator
								.getAnimatedValue();
						v.setLayoutParams(params);
					}
				});
		animationButton.setDuration(500);
		animationButton.setInterpolator(new OvershootInterpolator());

		return animationButton;
	}

	public boolean isInSearchMode() {
		return mIsInSearchMode;
	}
}
