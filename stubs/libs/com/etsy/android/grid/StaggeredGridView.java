// Stand-in for Etsy StaggeredGrid's StaggeredGridView: a two-column staggered grid on top of the
// ExtendableListView stand-in. Headers span the width at the top, then each item goes, at column
// width, to the shortest column; footers span the width below the longest column. It reads no
// custom XML attributes.
package com.etsy.android.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StaggeredGridView extends ExtendableListView {

	/**
	 * Fixed at two columns in this stub, unlike the library, which takes its column counts from
	 * attributes or setColumnCount and by default uses more columns in landscape than in portrait.
	 */
	private static final int COLUMN_COUNT = 2;

	private int mColumnWidth;

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean isItem(int index) {
		return index >= getHeaderViewsCount() && index < getChildCount() - getFooterViewsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		mColumnWidth = innerWidth / COLUMN_COUNT;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int height = child.getLayoutParams().height;
			child.measure(MeasureSpec.makeMeasureSpec(isItem(i) ? mColumnWidth : innerWidth, MeasureSpec.EXACTLY),
					height >= 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		int contentHeight = arrange(false);
		setContentHeight(contentHeight);
		setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void layoutChildren() {
		arrange(true);
	}

	/** Places (or only measures out) the children; returns the content height. */
	private int arrange(boolean layout) {
		int left = getPaddingLeft();
		int y = getPaddingTop();
		int[] columns = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int height = child.getMeasuredHeight();
			if (isItem(i)) {
				if (columns == null) {
					columns = new int[COLUMN_COUNT];
					java.util.Arrays.fill(columns, y);
				}
				int column = 0;
				for (int c = 1; c < COLUMN_COUNT; c++) {
					column = columns[c] < columns[column] ? c : column;
				}
				if (layout) {
					int x = left + column * mColumnWidth;
					child.layout(x, columns[column], x + child.getMeasuredWidth(), columns[column] + height);
				}
				columns[column] += height;
			} else {
				if (columns != null) {
					y = bottom(columns);
					columns = null;
				}
				if (layout) {
					child.layout(left, y, left + child.getMeasuredWidth(), y + height);
				}
				y += height;
			}
		}
		return (columns != null ? bottom(columns) : y) + getPaddingBottom();
	}

	private static int bottom(int[] columns) {
		int bottom = columns[0];
		for (int column : columns) {
			bottom = Math.max(bottom, column);
		}
		return bottom;
	}
}
