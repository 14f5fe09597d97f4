/*
 * Converts a dp value to pixels as a float, using the density of the context's display, without
 * rounding.
 */
package com.cybenex.prace.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Dimension conversions as float, for animations.
 */
public final class DimensionUtils {

	private DimensionUtils() {
	}

	public static float dpToPx(Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
