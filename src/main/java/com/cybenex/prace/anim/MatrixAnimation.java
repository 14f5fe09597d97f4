/*
 * Animates an ImageView's image matrix from one Matrix to another over 500 ms by blending their
 * nine values linearly. anim cancels any running animation, copies both matrices into arrays, and
 * starts an animator running from 0 to 1. On each update it writes the blended values into one
 * shared Matrix and applies it to the view. ImageView draws with that matrix only when its scale
 * type is MATRIX.
 */
package com.cybenex.prace.anim;

import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;

public class MatrixAnimation {

	private ImageView mImageView;
	/**
	 * Reused on every frame and by every run. A running animation is cancelled before a new one
	 * starts writing to it.
	 */
	private Matrix mMatrix;
	private Animator mAnim;
	private float[] mMatrixArray;

	public MatrixAnimation(ImageView view) {
		mMatrixArray = new float[9];
		mMatrix = new Matrix();
		mImageView = view;
	}

	public void anim(Matrix start, Matrix end) {
		if (mAnim != null && mAnim.isRunning()) {
			mAnim.cancel();
		}

		Log.d("MatrixAnimation", "START Matrix : " + start);
		Log.d("MatrixAnimation", "END Matrix : " + end);

		float[] s = new float[9];
		start.getValues(s);
		float[] e = new float[9];
		end.getValues(e);

		mAnim = createMatrixAnimation(s, e);
		mAnim.setDuration(500);
		mAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		mAnim.start();
	}

	public Animator createMatrixAnimation(final float[] start, final float[] end) {
		ValueAnimator animation = ValueAnimator.ofFloat(0.0f, 1.0f);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			float value;

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				value = (Float) valueAnimator.getAnimatedValue();
				// Each value is start + (end - start) * fraction. For example, a scale going from
				// 1 to 3 is 2 at fraction 0.5. The order of the nine writes does not matter.
				mMatrixArray[0] = start[0] + (end[0] - start[0]) * value;
				mMatrixArray[4] = start[4] + (end[4] - start[4]) * value;
				mMatrixArray[5] = start[5] + (end[5] - start[5]) * value;
				mMatrixArray[6] = start[6] + (end[6] - start[6]) * value;
				mMatrixArray[7] = start[7] + (end[7] - start[7]) * value;
				mMatrixArray[8] = start[8] + (end[8] - start[8]) * value;

				mMatrixArray[1] = start[1] + (end[1] - start[1]) * value;
				mMatrixArray[3] = start[3] + (end[3] - start[3]) * value;
				mMatrixArray[2] = start[2] + (end[2] - start[2]) * value;

				mMatrix.setValues(mMatrixArray);
				Log.d("MatrixAnimation", "SET Matrix : " + mMatrix);
				mImageView.setImageMatrix(mMatrix);
			}
		});

		animation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				// Start and end apply the exact given matrices, so the view shows the start before
				// the first update and finishes exactly on the end values.
				mMatrix.setValues(start);
				mImageView.setImageMatrix(mMatrix);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				mMatrix.setValues(end);
				mImageView.setImageMatrix(mMatrix);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		return animation;
	}
}
