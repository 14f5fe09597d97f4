// Stand-in for Etsy StaggeredGrid's ExtendableListView: the list part of StaggeredGridView. An
// android.widget.AdapterView (so AndroidAnnotations' @ItemClick binds to it) fed by a ListAdapter,
// with header and footer views. Every item gets a child view (no recycling), so child index ==
// position; headers come first and getAdapter() then wraps the adapter like ListView does. A
// vertical drag scrolls it, a tap clicks the item under the finger (performItemClick), and the
// AbsListView.OnScrollListener hears of layouts and scrolls. This is not an AbsListView, so the
// listener gets null as its view argument. Children carry ExtendableListView.LayoutParams.
package com.etsy.android.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

public abstract class ExtendableListView extends AdapterView<ListAdapter> {

	public static class LayoutParams extends AbsListView.LayoutParams {
		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	private final ArrayList<View> mHeaders = new ArrayList<View>();
	private final ArrayList<View> mFooters = new ArrayList<View>();
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};
	private final int mTouchSlop;
	private ListAdapter mAdapter;
	private HeaderFooterAdapter mWrapper;
	private AbsListView.OnScrollListener mOnScrollListener;
	private int mContentHeight;
	private float mDownX, mDownY, mLastY;
	private boolean mDragging;

	public ExtendableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Places the children that the subclass's onMeasure measured. */
	protected abstract void layoutChildren();

	/** Set by the subclass's onMeasure: the height of all children laid out, padding included. */
	protected void setContentHeight(int height) {
		mContentHeight = height;
	}

	public void addHeaderView(View view) {
		mHeaders.add(view);
		fill();
	}

	public void addFooterView(View view) {
		mFooters.add(view);
		fill();
	}

	public int getHeaderViewsCount() {
		return mHeaders.size();
	}

	public int getFooterViewsCount() {
		return mFooters.size();
	}

	@Override
	public ListAdapter getAdapter() {
		if (mAdapter == null || (mHeaders.isEmpty() && mFooters.isEmpty())) {
			return mAdapter;
		}
		if (mWrapper == null) {
			mWrapper = new HeaderFooterAdapter();
		}
		return mWrapper;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mWrapper = null;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		scrollTo(0, 0);
		fill();
	}

	@Override
	public int getCount() {
		ListAdapter adapter = getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		View child = getChildAt(position);
		if (child != null) {
			scrollTo(0, child.getTop());
		}
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
		invokeOnScroll();
	}

	private void fill() {
		removeAllViewsInLayout();
		ListAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params
					: params != null ? new LayoutParams(params.width, params.height) : generateDefaultLayoutParams();
			addViewInLayout(child, -1, lp, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		return params instanceof LayoutParams;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutChildren();
		scrollTo(0, getScrollY());
		invokeOnScroll();
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(0, Math.max(0, Math.min(y, mContentHeight - getHeight())));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		invokeOnScroll();
	}

	private void invokeOnScroll() {
		if (mOnScrollListener == null) {
			return;
		}
		int first = -1;
		int last = -1;
		if (getHeight() > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getBottom() > getScrollY() && child.getTop() < getScrollY() + getHeight()) {
					first = first < 0 ? i : first;
					last = i;
				}
			}
		}
		mOnScrollListener.onScroll(null, Math.max(first, 0), first < 0 ? 0 : last - first + 1, getCount());
	}

	private void setDragging(boolean dragging) {
		if (dragging != mDragging) {
			mDragging = dragging;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(null, dragging
						? AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						: AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = mLastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
					mLastY = ev.getY();
					setDragging(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setDragging(false);
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = mLastY = ev.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
					setDragging(true);
				}
				if (mDragging) {
					scrollBy(0, (int) (mLastY - ev.getY()));
					mLastY = ev.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				// Lifting the finger stops the scroll where it is: Etsy's ExtendableListView
				// flings on a fast release and reports SCROLL_STATE_FLING, while this stub has no
				// fling at all.
				if (!mDragging) {
					clickAt((int) mDownX + getScrollX(), (int) mDownY + getScrollY());
				}
				setDragging(false);
				return true;
			case MotionEvent.ACTION_CANCEL:
				setDragging(false);
				return true;
		}
		return super.onTouchEvent(ev);
	}

	private void clickAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				performItemClick(child, i, getAdapter().getItemId(i));
				return;
			}
		}
	}

	/** The adapter seen from outside once there are headers or footers: they come before and after the items. */
	private class HeaderFooterAdapter extends BaseAdapter implements WrapperListAdapter {

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			return mHeaders.size() + mAdapter.getCount() + mFooters.size();
		}

		private View fixedView(int position) {
			if (position < mHeaders.size()) {
				return mHeaders.get(position);
			}
			int footer = position - mHeaders.size() - mAdapter.getCount();
			return footer >= 0 ? mFooters.get(footer) : null;
		}

		@Override
		public Object getItem(int position) {
			return fixedView(position) != null ? null : mAdapter.getItem(position - mHeaders.size());
		}

		@Override
		public long getItemId(int position) {
			return fixedView(position) != null ? -1 : mAdapter.getItemId(position - mHeaders.size());
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View fixed = fixedView(position);
			return fixed != null ? fixed : mAdapter.getView(position - mHeaders.size(), convertView, parent);
		}
	}
}
