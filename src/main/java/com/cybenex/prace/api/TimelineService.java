package com.cybenex.prace.api;

import android.util.Log;

import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Timeline;

import java.util.Collection;
import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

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
	private final Collection<TimelineListener> mListeners = new CopyOnWriteArrayList<TimelineListener>();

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
			Contact contact = mContact;
			Response response;
			if (contact == null) {
				response = mRestClient.timeline(mLoginTokenService.get());
			} else {
				response = mRestClient.timelineWith(mLoginTokenService.get(),
						contact.getCybenexId());
			}

			// Cleared before listeners run, so a listener may start another load or page fetch.
			mIsQuerying = false;
			// The contact changed meanwhile and its own load was dropped: this answer is not kept,
			// the new contact's timeline is loaded instead. An error answer is not kept either.
			if (contact != mContact) {
				loadTimeline();
				return;
			}
			if (response.hasErrors())
				return;
			mTimeline = response.getDataAs(Timeline.class);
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
		// Nothing to fetch before loadTimeline has finished (after clear() or a contact change).
		Contact contact = mContact;
		Timeline timeline = mTimeline;
		if (timeline == null || timeline.getEvents().isLastPage()) {
			Log.e(TAG, "No more items to load");
		} else {
			if (!startQuerying()) {
				// Ignore as query is already in progress
			} else {

				// Index of the last event loaded so far. Its id is the cursor for the next page.
				// For example, after two pages of 20 events, numberOfElements is 40 and the index
				// is 39.
				int lastElementPos = timeline.getEvents()
						.getNumberOfElements() - 1;
 
				Timeline.Event lastElement = timeline.getEvents().getContent().get(lastElementPos);
						
				if (contact == null) {
					mResponse = mRestClient.timelineBefore(
							mLoginTokenService.get(), lastElement.getId());
				} else {
					mResponse = mRestClient.timelineWithBefore(
							mLoginTokenService.get(), contact.getCybenexId(),
							lastElement.getId());
				}

				if (mResponse.hasErrors()) {
					Log.e(TAG, mResponse.getErrorLabel());
				} else if (timeline == mTimeline) {
					Timeline addTimeline = mResponse.getDataAs(Timeline.class);
					Log.w(TAG, "timelineNext space nb:"
							+ addTimeline.getEvents().getTotalElements());
					// Appending the events and adding the counts together keep numberOfElements
					// equal to the list size, which the cursor above relies on.
					timeline.getEvents().getContent()
							.addAll(addTimeline.getEvents().getContent());
					timeline.getEvents().setNumberOfElements(
							timeline.getEvents().getNumberOfElements()
									+ addTimeline.getEvents()
											.getNumberOfElements());

					// Only the newest page knows whether more events remain, so its flag replaces
					// the old one.
					timeline.getEvents().setLastPage(addTimeline.getEvents().isLastPage());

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
				// A page of a timeline dropped meanwhile (clear() or a contact change) is not added,
				// and the load dropped meanwhile starts now.
				mIsQuerying = false;
				if (timeline != mTimeline)
					loadTimeline();
			}
		}
	}

	public interface TimelineListener extends EventListener {
		void onChange();
	}
}
