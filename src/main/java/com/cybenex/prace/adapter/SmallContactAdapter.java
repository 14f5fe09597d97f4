/*
 * Shows a strip of round contact avatars, each loaded by Picasso as a 48 dp square with the
 * default picture as placeholder. One position, set through setSelection, gets an orange border
 * and all others a white one. The contacts can be replaced whole with setContacts or extended one
 * by one with add, and each change redraws the list.
 */
package com.cybenex.prace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cybenex.prace.R;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.view.RoundedImageView;
import com.squareup.picasso.Picasso;

public class SmallContactAdapter extends BaseAdapter {

	/**
	 * This adapter's own, from its context: getView loads with that context.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Starts empty, so add works before any setContacts; setContacts may put null here, and
	 * getCount then reports 0.
	 */
	private Contacts mContacts= new Contacts();
	private Context mContext;
	/**
	 * -1 means no avatar carries the orange border.
	 */
	private int mSelection=-1;

	public SmallContactAdapter(Context callerContext) {
		mContext = callerContext;
		inflater = LayoutInflater.from(mContext);
	}

	public SmallContactAdapter(Context callerContext, Contacts newContacts) {
		mContext = callerContext;
		inflater = LayoutInflater.from(mContext);
		mContacts = newContacts;
	}

	public void setContacts(Contacts newContacts) {
		mContacts = newContacts;
		notifyDataSetChanged();
	}

	public void add(Contact contact) {
		mContacts.add(contact);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mContacts == null)? 0: mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when contacts are inserted ahead of an item.
		return position;
	}
	
	public void setSelection(int index) {
		mSelection = index;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contactavatar, null);
			holder = new Holder();
			// The layout's root view is itself the RoundedImageView, so the cast needs that root.
			holder.avatar = (RoundedImageView) convertView;
			convertView.setTag(holder);
		} 
		else {
			holder = (Holder) convertView.getTag();
		}
		final Contact contact = (Contact) getItem(position);
		
        // Converts 48 dp to pixels through AndroidUtils, giving a square resize that matches the
        // density.
        int limit = AndroidUtils.dpToPx(inflater.getContext(), 48);
        
        Picasso.with(inflater.getContext()).load(contact.getPictureUrls().getMedium()).
        resize(limit, limit).
        noFade().
        placeholder(R.drawable.profile_picture_default_medium). 
        into(holder.avatar);
		
		// Both branches set the border, so a recycled view does not keep the orange from an
		// earlier selected position.
		if(position==mSelection){
			holder.avatar.setBorderColor(mContext.getResources().getColor(R.color.orange));
		}
		else
			holder.avatar.setBorderColor(mContext.getResources().getColor(android.R.color.white));
		return convertView;
	}
	
	private class Holder {
	    RoundedImageView avatar;
	}
}
