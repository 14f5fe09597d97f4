package com.cybenex.prace.api;

import android.util.Log;

import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Timeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Singleton holding one timeline at a time. A null contact means the user's own timeline.
 * Otherwise it is the timeline shared with that contact.
 */
@EBean(scope=EBean.Scope.Singleton)
public class TimelineService {
	private static final String TAG = TimelineService.class.getName();

	private Response mResponse;

	@Bean
	RestClientWrapper mRestClient;

	@Bean
	LoginTokenService mLoginTokenService;

	private Contact mContact;
	/**
	 * Guards against overlapping loads. A call made while a query is running is dropped, not
	 * queued. The loads run on several background threads, so startQuerying checks and sets it in
	 * one step.
	 */
	private volatile Boolean mIsQuerying = false;
	private final Collection<TimelineListener> mListeners = new ArrayList<TimelineListener>();

	private Timeline mTimeline = null;

	public void clear() {
		mTimeline = null;
	}

	public void addTimelineListener(TimelineListener timelineListener) {
		mListeners.add(timelineListener);
	}

	public boolean removeTimelineListener(TimelineListener timelineListener) {
		return mListeners.remove(timelineListener);
	}

	/**
	 * When nothing is cached, this only starts a background load and returns null. The loaded
	 * timeline arrives later through onChange.
	 */
	public Timeline getTimeline() {
		if (mTimeline == null) {
			loadTimeline();
		}
		return mTimeline;
	}

	/**
	 * Compares by reference, so an equal but different Contact object still clears the cache and
	 * reloads.
	 */
	public void setContact(Contact contact) {
		if (mContact != contact) {
			mTimeline = null;
			mContact = contact;
			loadTimeline();
		}
	}

	private synchronized boolean startQuerying() {
		if (mIsQuerying)
			return false;
		mIsQuerying = true;
		return true;
	}

	@Background
	public void loadTimeline() {
		Log.w(TAG, "loadTimeline");
		if (!startQuerying()) {
			// Nothing to do
		} else {
			Response response;
			if (mContact == null) {
				response = mRestClient.timeline(mLoginTokenService.get());
			} else {
				response = mRestClient.timelineWith(mLoginTokenService.get(),
						mContact.getCybenexId());
			}

			mTimeline = response.getDataAs(Timeline.class);

			// Cleared before listeners run, so a listener may start another load or page fetch.
			mIsQuerying = false;
			Log.w(TAG, "loadTimeline space nb:"
					+ mTimeline.getEvents().getTotalElements());

			Log.e(TAG, "Fetching data page("
					+ mTimeline.getEvents().getNumber() + "/"
					+ mTimeline.getEvents().getTotalPages() + ") nb="
					+ mTimeline.getEvents().getNumberOfElements()
					+ " firstPage=" + mTimeline.getEvents().isFirstPage()
					+ " lastPage=" + mTimeline.getEvents().isLastPage());

			// Inform listeners
			for (TimelineListener timelineListener : mListeners) {
				try {
					timelineListener.onChange();
				} catch (Exception e) {
					Log.e(TAG, "Error when calling onChange", e);
				}
			}
		}
	}

	@Background
	public void timelineNext() {
		Log.w(TAG, "timelineNext");
		// Requires a loaded timeline. Called before loadTimeline finishes, mTimeline is null.
		if (mTimeline.getEvents().isLastPage()) {
			Log.e(TAG, "No more items to load");
		} else {
			if (!startQuerying()) {
				// Ignore as query is already in progress
			} else {

				// Index of the last event loaded so far. Its id is the cursor for the next page.
				// For example, after two pages of 20 events, numberOfElements is 40 and the index
				// is 39.
				int lastElementPos = mTimeline.getEvents()
						.getNumberOfElements() - 1;
 
				Timeline.Event lastElement = (Timeline.Event) mTimeline.getEvents().getContent().get(lastElementPos);
						
				if (mContact == null) {
					mResponse = mRestClient.timelineBefore(
							mLoginTokenService.get(), lastElement.getId());
				} else {
					mResponse = mRestClient.timelineWithBefore(
							mLoginTokenService.get(), mContact.getCybenexId(),
							lastElement.getId());
				}

				if (mResponse.hasErrors()) {
					Log.e(TAG, mResponse.getErrorLabel());
				} else {
					Timeline addTimeline = mResponse.getDataAs(Timeline.class);
					Log.w(TAG, "timelineNext space nb:"
							+ addTimeline.getEvents().getTotalElements());
					// Appending the events and adding the counts together keep numberOfElements
					// equal to the list size, which the cursor above relies on.
					mTimeline.getEvents().getContent()
							.addAll(addTimeline.getEvents().getContent());
					mTimeline.getEvents().setNumberOfElements(
							mTimeline.getEvents().getNumberOfElements()
									+ addTimeline.getEvents()
											.getNumberOfElements());

					// Only the newest page knows whether more events remain, so its flag replaces
					// the old one.
					mTimeline.getEvents().setLastPage(addTimeline.getEvents().isLastPage());

					// Inform listeners
					for (TimelineListener timelineListener : mListeners) {
						try {
							timelineListener.onChange();
						} catch (Exception e) {
							Log.e(TAG, "Error when calling onChange", e);
						}
					}
				}

				// Cleared once the page is added, or has failed (it can then be retried by calling
				// again): a call in between is dropped instead of asking for the same page again.
				mIsQuerying = false;
			}
		}
	}

	public interface TimelineListener extends EventListener {
		void onChange();
	}
}
