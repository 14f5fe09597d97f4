package com.cybenex.prace.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybenex.prace.R;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.TimelineService;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Page;
import com.cybenex.prace.model.Timeline;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.ImageLoader;
import com.cybenex.prace.utils.MimeUtils;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

/**
 * List adapter for timeline events. It also listens to list scrolling, to resize each cell by its
 * distance from the list centre and to request the next page. It listens to the timeline service
 * so it can reload events when they change.
 */
public class TimelineAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		TimelineService.TimelineListener {

	public static interface TimelineAdapterCallbacks {
		public void OnData();
	}

	private static final String TAG = TimelineAdapter.class.getName();

	public ImageLoader mImageLoader;
	protected Activity mParentActivity;

	protected Page<Timeline.Event> mEvents;
	/**
	 * The number of rows the list was last told of. The service grows its page on a background
	 * thread, so the page's own count may run ahead of the list.
	 */
	protected int mCount;
	protected TimelineService mTimelineService;

	protected TimelineAdapterCallbacks mCallBack;

	public TimelineAdapter(Activity activity, TimelineAdapterCallbacks callbacks, TimelineService timelineService,
			ListView listView) {
		mCallBack = callbacks;
		mParentActivity = activity;
		mImageLoader = new ImageLoader(activity);
		listView.setOnScrollListener(this);
		mTimelineService = timelineService;
		mTimelineService.addTimelineListener(this);
		// The service may not have a timeline yet. In that case mEvents stays null until onChange,
		// and getCount and isEmpty treat null as no rows.
		if (getTimeline() != null) {
			mEvents = getTimeline().getEvents();
			mCount = mEvents.getNumberOfElements();
		}
	}

	protected TimelineAdapter() {
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * mEvents and the row count change on the UI thread, together with notifyDataSetChanged, so the
	 * list never sees rows it was not told of. The callback runs on the calling thread, possibly
	 * before the list has refreshed.
	 */
	@Override
	public void onChange() {
		final Page<Timeline.Event> events = getTimeline().getEvents();
		mParentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mEvents = events;
				mCount = events.getNumberOfElements();
				notifyDataSetChanged();
			}
		});
		if (mCallBack != null)
			mCallBack.OnData();
	}

	@Override
	protected void finalize() {
		// Unregisters this adapter from the timeline service when the object is reclaimed.
		mTimelineService.removeTimelineListener(this);
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		// Counts only the elements of the currently loaded page, as last told to the list. isEmpty
		// uses the total element count instead.
		return mEvents == null ? 0 : mCount;
	}

	public Object getItem(int position) {
		return mEvents.getContent().get(position);
	}

	public long getItemId(int position) {
		return ((Timeline.Event) getItem(position)).getId();
	}

	public Contact getEventContact(int position) {
		return CybenexManager.getInstance().getContact(((Timeline.Event) getItem(position)).getCybenexId());
	}

	/**
	 * Valid because getItemId returns each event's own id rather than its position.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	private class Holder {
		ImageView from;
		ImageView content;

		TextView avatarName;
		TextView avatarTime;
		TextView fileName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cell is inflated once and its child views are cached in a Holder tag. Recycled views
		// reuse that Holder, so every branch below must reset the fields it does not fill.
		if (convertView == null) {
			convertView = mParentActivity.getLayoutInflater().inflate(R.layout.timeline_cell, null);

			Holder h = new Holder();
			h.from = (ImageView) convertView.findViewById(R.id.timeline_avatar);
			h.content = (ImageView) convertView.findViewById(R.id.timeline_image);
			h.avatarName = (TextView) convertView.findViewById(R.id.tv_avatarname);
			h.avatarTime = (TextView) convertView.findViewById(R.id.tv_avatartime);
			h.fileName = (TextView) convertView.findViewById(R.id.tv_filename);
			convertView.setTag(h);

		}

		Holder h = (Holder) convertView.getTag();

		mEvents.getNumber();

		Timeline.Event event = (Timeline.Event) getItem(position);

		Contact contact = getEventContact(position);

		if ("content".equals(event.getType())) {

			// A thumbnail is shown only when both the content type and the file name's media type
			// say image. The file name is cleared because the view may be recycled.
			if (MimeUtils.isImage(event.getFileContentType())
					&& (MimeUtils.getMediaType(event.getFileName()) != null)
					&& (MimeUtils.getMediaType(event.getFileName()).equals(MimeUtils.MediaType.image))) {

				Picasso.with(mParentActivity).load(event.getMediumUrl()).noFade().centerCrop().resize(130, 130)
						.placeholder(R.drawable.mimetype_image).into(h.content);
				h.fileName.setText(null);

			} else {

				// Zero-size files get the default icon and no name.
				if (event.getFileSize() == 0) {
					h.content.setImageResource(R.drawable.mimetype_default);
					h.fileName.setText(null);
				} else {
					MimeUtils.MediaType mediaType = MimeUtils.getMediaType(event.getFileName());

					h.content.setImageResource(mediaType == null ? R.drawable.mimetype_default
							: mediaType.resourceId);
					h.fileName.setText(event.getFileName());
				}
			}
		} else if ("friendship".equals(event.getType())) {

			// An author who is no longer a contact gets the placeholder.
			Picasso.with(mParentActivity).load(contact == null ? null : contact.getPictureUrls().getMedium()).noFade().centerCrop()
					.resize(130, 130).placeholder(R.drawable.profile_picture_default_thumbnail).into(h.content);
			h.fileName.setText(R.string.friendship);

		} else if ("invite".equals(event.getType())) {

			Picasso.with(mParentActivity).load(contact == null ? null : contact.getPictureUrls().getMedium()).noFade().centerCrop()
					.resize(130, 130).placeholder(R.drawable.profile_picture_default_thumbnail).into(h.content);

			h.fileName.setText(null);

		}

		// The contact's thumbnail is used when available; otherwise the thumbnail from
		// CybenexManager's profile pictures is shown.
		if (contact != null && contact.getPictureUrls() != null) {
			Picasso.with(mParentActivity).load(contact.getPictureUrls().getThumbnail()).noFade().centerCrop()
					.resize(48, 48).placeholder(R.drawable.profile_picture_default_thumbnail).into(h.from);
		} else {
			h.from.setImageBitmap(CybenexManager.getInstance().getProfilePictures().getThumbnail());
		}

		// An event with no author first name is labelled with the "me" string.
		if (event.getAuthorFirstName() != null) {
			h.avatarName.setText(event.getAuthorFirstName() + " " + event.getAuthorLastName());
		} else {
			h.avatarName.setText(R.string.me);
		}

		h.avatarTime.setText(AndroidUtils.computeTimeInfo(mParentActivity.getResources(), event.getDate(), false));
		return convertView;
	}

	/**
	 * There is a single view type, so every recycled view has the timeline_cell layout and a
	 * Holder tag.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return (mEvents == null) || (mEvents.getTotalElements() == 0);
	}

	private Timeline getTimeline() {
		return mTimelineService.getTimeline();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			View topView = null;
			for (int j = 0; j < view.getChildCount(); j++) {
				View v = view.getChildAt(j);
				if (topView == null || v.getHeight() > topView.getHeight()) {
					topView = v;
				}

			}
			int wantedH = (int) (topView.getHeight() / 2.0f);
			int i = (int) (view.getHeight() / 2.0f) - wantedH;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// ratio is 1 when a child's visible centre sits on the list centre and falls linearly with
		// distance, clamped to 0.5..1. With an 800px list, a centre at 200px gives 1 - 200/400 =
		// 0.5.
		float listCenter = view.getHeight() / 2.0f;
		for (int i = 0; i < visibleItemCount; i++) {
			View v = view.getChildAt(i);
			// The top is clamped to 0, so a cell scrolled partly off the top is measured by its
			// visible part.
			float visibleTop = v.getTop() > 0 ? v.getTop() : 0;
			float viewCenter = visibleTop + (v.getBottom() - visibleTop) / 2.0f;
			float ratio = 1.0f - Math.abs(listCenter - viewCenter) / listCenter;
			if (ratio > 1.0f) {
				ratio = 1.0f;
			}
			if (ratio < 0.5f) {
				ratio = 0.5f;
			}

			// RESIZE CELL VIEW
			ViewGroup.LayoutParams params = v.getLayoutParams();
			int oldHeight = params.height;
			// Cell height is 180dp * ratio + 30dp, ranging from 120dp at ratio 0.5 to 210dp at
			// ratio 1. The list calls onScroll on each layout: an unchanged size asks for no new
			// layout, else the list would be laid out again on every frame.
			params.height = (int) (AndroidUtils.dpToPx(mParentActivity, 180) * ratio)
					+ AndroidUtils.dpToPx(mParentActivity, 30);
			if (params.height != oldHeight)
				v.setLayoutParams(params);

			// RESIZE IMAGEVIEW
			View imageView = v.findViewById(R.id.timeline_image);
			params = imageView.getLayoutParams();
			oldHeight = params.height;
			// The image keeps a fixed 180dp width, while its height runs from 90dp to 180dp.
			params.width = AndroidUtils.dpToPx(mParentActivity, 180);
			params.height = (int) (AndroidUtils.dpToPx(mParentActivity, 180) * ratio);
			if (params.height != oldHeight)
				imageView.setLayoutParams(params);

			// move avatar_name and time
			float startX = 50.0f;
			float startY = 50.0f;
			float endX = 0;
			float endY = 0;
			// newX = 100 * ratio - 50 and newY = 50 - 100 * ratio. Ratio 1 gives 50 and -50; ratio
			// 0.5 gives 0 for both. newY feeds translationX and newX feeds translationY, so the
			// centred cell's labels move 50dp left and 50dp down.
			float newX = startX * (2.0f * ratio) - (startX - endX);
			float newY = -startY * (2.0f * ratio) + (startY - endY);

			View avatarName = v.findViewById(R.id.tv_avatarname);
			ViewHelper.setTranslationX(avatarName, AndroidUtils.dpToPx(mParentActivity, (int) newY));
			ViewHelper.setTranslationY(avatarName, AndroidUtils.dpToPx(mParentActivity, (int) newX));

			View avatarTime = v.findViewById(R.id.tv_avatartime);
			ViewHelper.setTranslationX(avatarTime, AndroidUtils.dpToPx(mParentActivity, (int) newY));
			ViewHelper.setTranslationY(avatarTime, AndroidUtils.dpToPx(mParentActivity, (int) newX));

			// When the adapter's last item is visible and its bottom fits inside the list, the
			// next timeline page is requested, once per call and not once per visible cell.
			if (i == visibleItemCount - 1 && view.getLastVisiblePosition() == (view.getAdapter().getCount() - 1)
					&& (view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight())) {
				mTimelineService.timelineNext();
			}
		}
	}

}
