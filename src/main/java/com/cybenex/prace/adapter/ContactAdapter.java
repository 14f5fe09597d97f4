/*
 * Feeds a contact list with three ways to narrow it: a text filter that matches any word of the
 * full name by prefix, a favorites view, and filterShowAll, which swaps in a given list.
 * mFilteredContacts is what the list shows. mContacts is a copy of the full list, made the first
 * time either filter runs, and both filters read from it. Each row shows the name, the presence
 * text and circle, the avatar, gateway icons, a selection arrow, and a triangle on the first row
 * when enabled.
 */
package com.cybenex.prace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.prace.R;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.view.ContactListTriangle;
import com.cybenex.prace.view.PresenceCircle;
import com.squareup.picasso.Picasso;

import java.util.HashSet;

public class ContactAdapter extends BaseAdapter implements Filterable {

	/**
	 * Static, so each new adapter replaces the inflater shared by all instances with one built
	 * from its own context.
	 */
	private static LayoutInflater inflater = null;
	private Context mContext = null;
	private Contacts mFilteredContacts = null;
	private Contacts mContacts = null;
	private ContactFilter mContactFilter;
	/**
	 * Position of the row that shows the selection arrow; -1 shows none.
	 */
	private int selectedIndex;
	private boolean mShowTopArrow = false;
	private final Object mLock = new Object();

	public ContactAdapter(Context context, Contacts contacts) {
		super();
		this.mContext = context;
		this.mFilteredContacts = contacts;
		inflater = LayoutInflater.from(this.mContext);
		selectedIndex = -1;
	}

	public void setSelectedIndex(int ind) {
		selectedIndex = ind;
		this.notifyDataSetChanged();
	}

	public void setShowTopArrow(boolean showTopArrow) {
		mShowTopArrow = showTopArrow;
	}

	@Override
	public int getCount() {
		return mFilteredContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilteredContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id refers to a different contact once the list is filtered.
		return position;
	}
	
	public Contact getEventContact(int position){
		return (Contact) this.getItem(position); 
	}
	
	private class Holder {
		 TextView fullName, status;
		 ImageView arrow, avatar, contactFromFacebook, contactFromGoogle;
		 PresenceCircle circle;
		 ContactListTriangle triangle;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.contactlist, null);
			holder = new Holder();
			holder.arrow = (ImageView) convertView.findViewById(R.id.selected_contact_arrow);
			holder.fullName = (TextView) convertView.findViewById(R.id.contact_item_name_textview);
			holder.status = (TextView) convertView.findViewById(R.id.contact_item_status_textview);
			holder.avatar = (ImageView) convertView.findViewById(R.id.contact_item_avatar_imageview);
			holder.circle = (PresenceCircle) convertView.findViewById(R.id.contact_item_status_presencecircle);
			holder.triangle = (ContactListTriangle) convertView.findViewById(R.id.contact_item_arrow_contactlisttriangle);
			holder.contactFromFacebook = (ImageView) convertView.findViewById(R.id.contact_gateway_facebook);
			holder.contactFromGoogle = (ImageView) convertView.findViewById(R.id.contact_gateway_google);
			
			convertView.setTag(holder);
		}
		else {
			holder =(Holder) convertView.getTag();
		}
		
		// The triangle appears only on the first row, and only when setShowTopArrow(true) was
		// called.
		holder.triangle.setVisibility((mShowTopArrow && position == 0) ? View.VISIBLE : View.GONE);
		
		Contact ci = (Contact) getItem(position);

		holder.fullName.setText(ci.getFullName());
	
		int statusStringId = 0;
		// Any presence other than available, busy or away is shown as offline.
		switch (ci.getPresence()) {
			case AVAILABLE :
				statusStringId = R.string.user_status_available;
				break;
			case BUSY :
				statusStringId = R.string.user_status_busy;
				break;
			case AWAY :
				statusStringId = R.string.user_status_away;
				break;
			default :
				statusStringId = R.string.user_status_offline;
				break;
		}
		holder.status.setText(statusStringId);
		
		holder.circle.setPresence(ci.getPresence());
		
		if(selectedIndex != -1 && position == selectedIndex) {
			holder.arrow.setVisibility(View.VISIBLE);
		}
		else {
			holder.arrow.setVisibility(View.GONE);
		}
		
		// The gateway icons depend only on whether the jabber id contains each gateway's name, so
		// both can show at once.
		if(ci.getJabberId() != null)
		{
			if(ci.getJabberId().contains("facebook"))
				holder.contactFromFacebook.setVisibility(View.VISIBLE);
			else
				holder.contactFromFacebook.setVisibility(View.GONE);
			if(ci.getJabberId().contains("google"))
				holder.contactFromGoogle.setVisibility(View.VISIBLE);
			else
				holder.contactFromGoogle.setVisibility(View.GONE);
		}
		else {
			// A recycled row may still show the previous contact's gateway.
			holder.contactFromFacebook.setVisibility(View.GONE);
			holder.contactFromGoogle.setVisibility(View.GONE);
		}
		
		Picasso.with(mContext).load(ci.getPictureUrls().getMedium()).noFade().placeholder(R.drawable.profile_picture_default_medium).into(holder.avatar);
		
		return convertView;
	}

	public void filterShowFavorites(Contacts all, HashSet<String> favoritesID){
		// The first call copies all into mContacts; later calls ignore all and filter that stored
		// copy. A contact is kept when its CybenexId is in favoritesID.
		if (mContacts == null) {
			synchronized (mLock) {
				mContacts = new Contacts(all);
			}
		}
		Contacts favoritesContacts = new Contacts();
		for (Contact ct : mContacts) {
			if(favoritesID.contains(ct.getCybenexId()))
				 favoritesContacts.add(ct);
		}
		
		mFilteredContacts = favoritesContacts;

		// An empty result invalidates the data set instead of only reporting a change;
		// filterShowAll and publishResults follow the same rule.
		if (mFilteredContacts.size() > 0)
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}
	
	public void filterShowAll(Contacts contacts) {
	
		this.mFilteredContacts = contacts;

		if (mFilteredContacts.size() > 0)
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}

	@Override
	public Filter getFilter() {
		if (mContactFilter == null) {
			mContactFilter = new ContactFilter();
		}
		return mContactFilter;
	}

	private class ContactFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (mContacts == null) {
				synchronized (mLock) {
					mContacts = new Contacts(mFilteredContacts);
				}
			}

			if (prefix == null || prefix.length() == 0) {
				Contacts list;
				synchronized (mLock) {
					list = new Contacts(mContacts);
				}
				results.values = list;
				results.count = list.size();
			} else {
				// Both the prefix and each word are lower-cased with the default locale, so
				// matching ignores case.
				String prefixString = prefix.toString().toLowerCase();

				Contacts contacts;
				synchronized (mLock) {
					contacts = new Contacts(mContacts);
				}

				final int count = contacts.size();
				final Contacts newContacts = new Contacts();

				for (int i = 0; i < count; i++) {
					final Contact contact = contacts.get(i);
					// Splitting on single spaces lets a prefix match any word, so "sm" finds a
					// full name whose second word is "Smith"; the break adds each contact at most
					// once.
					final String[] words = contact.getFullName().split(" ");
					final int wordCount = words.length;

					for (int k = 0; k < wordCount; k++) {
						final String word = words[k].toLowerCase();

						if (word.startsWith(prefixString)) {			
							newContacts.add(contact);
							break;
						}
					}
				}

				results.values = newContacts;
				results.count = newContacts.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread and swaps in the filtered copy, leaving mContacts as the
			// source for the next filter.
			mFilteredContacts = (Contacts) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
