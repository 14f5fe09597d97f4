/*
 * Triggers page loads for an AbsListView as the user nears its end. onScroll compares the current
 * item count with the count recorded at the last request. A request is made only after the list
 * has grown past that count and the visible window reaches within visibleThreshold items of the
 * end. The subclass gets the increasing page index through loadNextPage, and reset rewinds both
 * counters.
 */
package com.cybenex.prace.utils;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to within visibleThreshold items of its end.
 * The owner loads the first page itself: the first onScroll after creation or {@link #reset()}
 * only records the list's size, and a page is asked for at most once per growth of the list, so
 * a request in flight is not repeated while the user keeps scrolling.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	private final int visibleThreshold;
	/** Index of the last page asked for; 0 is the first page, loaded by the owner. */
	private int currentPage = 0;
	/** Item count when a page was last asked for; -1 until the first onScroll. */
	private int previousTotal = -1;

	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	/**
	 * Called when the next page is needed; index is 1 for the page after the first one, and so on.
	 */
	public abstract void loadNextPage(int index);

	/**
	 * Starts again from the first page, for a list that is cleared and filled anew.
	 */
	public void reset() {
		currentPage = 0;
		previousTotal = -1;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The shrink check also rebases after reset or a clear, so a smaller new list is not
		// compared with the old size.
		if (previousTotal < 0 || totalItemCount < previousTotal) {
			// first call, or the list was emptied: this size is the new starting point
			previousTotal = totalItemCount;
			return;
		}
		// Example with threshold 5 and 10 visible rows: the first call sees 0 items and records 0.
		// Page 0 arrives with 20 items. At firstVisibleItem 5, the sum is 5+10+5=20 >= 20, so page
		// 1 is asked for and 20 is recorded. Nothing more is asked until the count exceeds 20.
		if (totalItemCount > previousTotal && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			previousTotal = totalItemCount;
			currentPage++;
			loadNextPage(currentPage);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
