/*
 * Draws a white, anti-aliased triangle inside the padded area. Its apex sits at the top centre and
 * its base runs along the bottom edge. The one path object is reset and rebuilt on every draw, so
 * drawing allocates nothing.
 */
package com.cybenex.prace.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small filled triangle pointing up, drawn over the top of the first list row towards the
 * selected contact above the list. It fills the view's bounds inside the padding.
 */
public class ContactListTriangle extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused across draws and reset before each rebuild, so the outline always follows the current
	 * size and padding.
	 */
	private final Path mPath = new Path();

	public ContactListTriangle(Context context) {
		this(context, null);
	}

	public ContactListTriangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		// When the padding meets or crosses, there is no area left, so nothing is drawn rather
		// than a flipped or flat triangle.
		if (right <= left || bottom <= top) {
			return;
		}
		mPath.reset();
		mPath.moveTo((left + right) / 2f, top);
		mPath.lineTo(right, bottom);
		mPath.lineTo(left, bottom);
		mPath.close();
		canvas.drawPath(mPath, mPaint);
	}
}
