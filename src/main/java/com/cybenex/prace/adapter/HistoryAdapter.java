/*
 * Lists call and chat history events from HistoryService. The constructor registers the adapter as
 * a listener, so each onChange pulls the current History and redraws on the UI thread. Each row
 * looks up the event's user in CybenexManager and falls back to a generic name, offline presence
 * and the default picture when no contact is found. The first row shows a triangle, and the row at
 * selectedIndex shows an arrow.
 */
package com.cybenex.prace.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.prace.R;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.HistoryService;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.History;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.view.ContactListTriangle;
import com.cybenex.prace.view.PresenceCircle;
import com.cybenex.rtcclient.Presence;
import com.squareup.picasso.Picasso;

public class HistoryAdapter extends BaseAdapter implements HistoryService.HistoryListener {

	private static final String TAG = HistoryAdapter.class.getName();
	
	/**
	 * Told after each onChange that data arrived; when null, nobody is told.
	 */
	protected HistoryAdapterCallbacks mCallBack;
	
	private History mHistory;
	/**
	 * -1 means no row is selected, so no arrow is shown.
	 */
	private int selectedIndex;
	
	public void add(int position, History.Event event){
		this.mHistory.add(position,event);
		notifyDataSetChanged();
	}
	
	public interface HistoryAdapterCallbacks{
		  public void OnData();
	  }
	
	public HistoryAdapter(Activity callerContext, HistoryService historyService){
		mParentActivity = callerContext;
		mHistoryService = historyService;
		mHistoryService.addHistoryListener(this);
		selectedIndex=-1;
		// The history stays null while the service has none, and getCount reports 0 until an
		// onChange brings one.
		if (mHistoryService.getHistory() != null) {
			mHistory = mHistoryService.getHistory();
		}
	}
	
	private HistoryService mHistoryService;
	private Activity mParentActivity;

	public void setSelectedIndex(int index){
		this.selectedIndex=index;
		notifyDataSetChanged();
	}
	
	@Override
	public void onChange() {
		// The history is taken on the calling thread, but the redraw is posted to the UI thread,
		// so the callback below can run before the list has redrawn.
		mHistory = mHistoryService.getHistory();
		mParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HistoryAdapter.this.notifyDataSetChanged();
			}
		});
		if(mCallBack != null)
	    	mCallBack.OnData();
	}

	@Override
	public int getCount() {
		return (mHistory == null)? 0: mHistory.size();
	}

	@Override
	public Object getItem(int position) {
		return mHistory.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Holder holder;
		if (view == null) {
		    view = mParentActivity.getLayoutInflater().inflate(R.layout.contacthistorylist, null);
		    holder = new Holder();
		    holder.arrow = (ImageView) view.findViewById(R.id.selected_contact_arrow);
		    holder.fullName = (TextView) view.findViewById(R.id.contact_history_item_name_textview);
		    holder.time = (TextView) view.findViewById(R.id.contact_history_item_date_textview);
		    holder.avatar = (ImageView) view.findViewById(R.id.contact_history_item_avatar_imageview);
		    holder.event = (ImageView) view.findViewById(R.id.contact_history_item_event_imageview);
		    holder.circle = (PresenceCircle) view.findViewById(R.id.contact_history_item_status_presencecircle);
		    holder.triangle = (ContactListTriangle) view.findViewById(R.id.contact_history_item_arrow_contactlisttriangle);
		    view.setTag(holder);
		}
		else {
		    holder = (Holder) view.getTag();
		}		
		
		// Set on every bind so a recycled first-row view does not keep its triangle elsewhere.
		holder.triangle.setVisibility((position == 0)? View.VISIBLE: View.GONE);
		
		History.Event event = (History.Event) getItem(position);
		
		CybenexManager cybenexManager = CybenexManager.getInstance();
		// Null when the user is not among the manager's contacts; every use below checks for that.
		final Contact contact = cybenexManager.getContact(event.getUser().getCybenexId());
		
		holder.fullName.setText((contact != null)? contact.getFullName(): mParentActivity.getString(R.string.someone));
		
		holder.circle.setPresence((contact != null)? contact.getPresence(): Presence.OFFLINE);
		
		// With no contact the URL is null, and Picasso then shows only the placeholder picture.
		Picasso.with(mParentActivity).load((contact != null) ? contact.getPictureUrls().getMedium() : null).
		noFade().
		placeholder(R.drawable.profile_picture_default_medium). 
		into(holder.avatar); 
		
		holder.time.setText(AndroidUtils.computeTimeInfo(mParentActivity.getResources(), event.getCallBegin(), false));

		
        // Both branches set visibility, so a recycled view that held the arrow loses it.
        if(selectedIndex!=-1&&position==selectedIndex)
        	holder.arrow.setVisibility(View.VISIBLE);
        else
        	holder.arrow.setVisibility(View.GONE);
		
		// Only the type "video" gets a call icon, missed or accepted; every other type shows the
		// chat icon.
		if(event.getType().equals("video")){
			if(event.isMissed())
				holder.event.setImageResource(R.drawable.ic_call_missed_32);
			else
				holder.event.setImageResource(R.drawable.ic_call_accepted_32);
		}
		else
			holder.event.setImageResource(R.drawable.ic_chat_32);
		
		return view;
	}
	
	/**
	 * Same lookup as getView, so the result is null for users who are not known contacts.
	 */
	public Contact getEventContact(int position){
		History.Event event = (History.Event) getItem(position);
		CybenexManager cybenexManager = CybenexManager.getInstance();
		return cybenexManager.getContact(event.getUser().getCybenexId());
	}
		
	private class Holder {
	    ImageView arrow;
		TextView fullName;
		ContactListTriangle triangle;
		ImageView avatar;
		PresenceCircle circle;
		ImageView event;
		TextView time;
	}

}
