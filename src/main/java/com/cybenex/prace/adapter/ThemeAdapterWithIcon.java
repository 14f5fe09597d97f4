/*
 * Builds select_dialog_item rows whose text carries a scaled icon on its left. getView lets
 * ArrayAdapter fill the text, then sets the icon's bounds and padding on that same TextView.
 */
package com.cybenex.prace.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of a dialog list, each with an icon left of its text. icons[i] is the drawable id of
 * items[i]; icons are scaled to a fixed height, keeping their proportions.
 */
public class ThemeAdapterWithIcon extends ArrayAdapter<String> {

	private static final int ICON_HEIGHT_DP = 64;
	private static final int ICON_PADDING_DP = 12;

	private final Integer[] mIcons;

	public ThemeAdapterWithIcon(Context context, String[] items, Integer[] icons) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
		mIcons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		float density = getContext().getResources().getDisplayMetrics().density;

		Drawable icon = null;
		// Rows beyond the icon array, or with a null entry, get a null drawable, which also clears
		// an icon left on a recycled row.
		if (mIcons != null && position < mIcons.length && mIcons[position] != null) {
			icon = getContext().getResources().getDrawable(mIcons[position]);
			int height = (int) (ICON_HEIGHT_DP * density);
			int intrinsicWidth = icon.getIntrinsicWidth();
			int intrinsicHeight = icon.getIntrinsicHeight();
			// Example: a 200×100 drawable at density 2 gets height 128 px and width 256 px. A
			// drawable without an intrinsic size becomes a square.
			int width = (intrinsicWidth > 0 && intrinsicHeight > 0) ? height * intrinsicWidth / intrinsicHeight : height;
			icon.setBounds(0, 0, width, height);
		}
		text.setCompoundDrawables(icon, null, null, null);
		text.setCompoundDrawablePadding((int) (ICON_PADDING_DP * density));
		return view;
	}
}
