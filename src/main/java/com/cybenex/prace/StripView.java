/*
 * Positions and fades one strip item from two fractions. Each setter stores its value and calls
 * apply, which also runs on every size change, so the translation and alpha are recomputed from
 * the height, the minimum height and both fractions whenever any of them changes.
 */
package com.cybenex.prace;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One labelled item of the home strip, hanging from the top of the strip. Two values move it:
 * <ul>
 * <li>the scroll percent ({@link #setApplyTranslationPercent}): 1 while the list header is fully
 * shown, 0 once the list covers the strip. Going to 0 slides the item up until only its minimum
 * height (android:minHeight, else half its height) stays below the top, and fades it a little;</li>
 * <li>the display progress ({@link #setDisplayProgress}, driven by {@link StripAnimation}): 0 is
 * hidden above the top and transparent, 1 is in place.</li>
 * </ul>
 */
public class StripView extends TextView {

	private static final float MIN_ALPHA = 0.6f;

	private float mTranslationPercent = 1f;
	private float mDisplayProgress = 1f;

	public StripView(Context context) {
		super(context);
	}

	public StripView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param percent visible fraction of the list header, 0 to 1; values outside are clamped and
	 *            NaN (header not measured yet) counts as 1.
	 */
	public void setApplyTranslationPercent(float percent) {
		mTranslationPercent = Float.isNaN(percent) ? 1f : Math.max(0f, Math.min(1f, percent));
		apply();
	}

	/**
	 * @param progress 0 hidden to 1 shown; used as an animated property by StripAnimation.
	 */
	public void setDisplayProgress(float progress) {
		mDisplayProgress = progress;
		apply();
	}

	public float getDisplayProgress() {
		return mDisplayProgress;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		apply();
	}

	private void apply() {
		// Before layout the height is 0, so the translation is 0 until onSizeChanged calls apply
		// with the real height.
		int height = getHeight();
		// Example: height 100 with no minHeight keeps 50, and minHeight 30 keeps 30. A minHeight
		// above the height is capped at the height, and then the item never retracts.
		int kept = getMinimumHeight() > 0 ? Math.min(getMinimumHeight(), height) : height / 2;
		// Example: height 100, kept 50 and percent 0.4 retract 0.6 × 50 = 30 px. A display
		// progress of 0.5 hides another 50 px, giving translationY -80.
		float retract = (1f - mTranslationPercent) * (height - kept);
		float hide = (1f - mDisplayProgress) * height;
		setTranslationY(-(retract + hide));
		// Example: percent 0.5 and progress 1 give 0.6 + 0.4 × 0.5 = 0.8; at percent 0 the alpha
		// bottoms out at 0.6 times the progress.
		setAlpha(mDisplayProgress * (MIN_ALPHA + (1f - MIN_ALPHA) * mTranslationPercent));
	}
}
