/*
 * Shows contact search results from a Contacts list inside SearchActivity. Each row has the name,
 * an optional location line and an avatar. Its add button either sends a contact request through
 * the activity or, when CybenexManager already holds a contact with that id, shows as accepted and
 * does nothing.
 */
package com.cybenex.prace.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.prace.R;
import com.cybenex.prace.SearchActivity;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.squareup.picasso.Picasso;

public class SearchContactAdapter extends BaseAdapter {
	
    private Contacts mContacts;
    private SearchActivity mSearchActivity;
    
	public SearchContactAdapter(SearchActivity searchActivity, Contacts contacts){
	    mSearchActivity = searchActivity;
	    mContacts = contacts;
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
		// The row id is the hash of the nickname, so results with equal nicknames share an id.
		return ((Contact) getItem(position)).getNickName().hashCode();
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final Holder holder;
	    if (v == null) {
    		v = LayoutInflater.from(mSearchActivity).inflate(R.layout.contactsearchlist, null);
    		holder = new Holder();
    		holder.fullName = (TextView) v.findViewById(R.id.contact_item_name_textview);
           	holder.location = (TextView) v.findViewById(R.id.contact_item_location_textview);
    		holder.avatar = (ImageView) v.findViewById(R.id.contact_item_avatar_imageview);
    		holder.addButton = (ImageButton) v.findViewById(R.id.contact_addcontact_imagebutton);
    		v.setTag(holder);
        }
        else {
            holder = (Holder) v.getTag();
        }
	    
	    final Contact contact = (Contact) getItem(position);
	    
        holder.fullName.setText(contact.getFullName());
	    
        String location;
        
        // With neither city nor country the line is hidden but keeps its space (INVISIBLE, not
        // GONE).
        if (contact.getCity() == null && contact.getCountry() == null) {
           	holder.location.setVisibility(View.INVISIBLE);
        }
        else {
        	// Builds "city, country": the separator appears only when both are present, so a city
        	// alone gives just the city, and the country value is turned into a display name
        	// through the general info's countries map.
        	location = "";
        	location += ((contact.getCity() != null)? contact.getCity(): "");
        	location += ((contact.getCity() != null && contact.getCountry() != null)? ", ": "");
        	location += ((contact.getCountry() != null)? CybenexManager.getInstance().getGeneralInfo().getCountries().get(contact.getCountry()): "");
        	holder.location.setText(location);
           	holder.location.setVisibility(View.VISIBLE);
        }
        
		CybenexManager cybenexManager = CybenexManager.getInstance();
		Contact existingContact = cybenexManager.getContact(contact.getCybenexId());
		// Set on every bind because views are recycled; clearing the listener below stops a known
		// contact's row from keeping a previous row's send action.
		if (existingContact == null) {
			holder.addButton.setBackgroundResource(R.drawable.addcontact_circle_selector);
			holder.addButton.setImageResource(R.drawable.ic_add_20);
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row's contact is captured as final, so the click sends the request for
					// the contact bound here.
					mSearchActivity.onSendRequestClick(contact);
				}
			});
		}
		else {
            holder.addButton.setBackgroundResource(R.drawable.addcontact_circle_valid);
            holder.addButton.setImageResource(R.drawable.ic_accept_20);
            holder.addButton.setOnClickListener(null);
        }
        
        Picasso.with(mSearchActivity).load(contact.getPictureUrls().getMedium())
        .noFade().
        placeholder(R.drawable.profile_picture_default_medium).
        into(holder.avatar);
        
		return v;
	}
		
	private class Holder {
	    TextView fullName;
	    TextView location;
	    ImageView avatar;
	    ImageButton addButton;
	}

}
