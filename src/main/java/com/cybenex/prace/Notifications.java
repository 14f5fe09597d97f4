/*
 * Shows a friend request. After views are bound, it fills the picture and name from the contact
 * that CybenexManager caches under the id extra. When no contact is cached, it falls back to the
 * default picture and the unknown-user label. Accepting answers the request through a lazily
 * created WebrtcClient; both buttons then start the menu and finish this screen.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Contact;
import com.cybenex.rtcclient.WebrtcClient;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Shows a friend request from the contact whose id arrives in the CYBENEXID extra. Either answer
 * returns to the menu and closes this screen.
 */
@EActivity(R.layout.notifications)
public class Notifications extends Activity {

	private static final String TAG = Notifications.class.getName(); 
	/**
	 * Key of the intent extra that AndroidAnnotations injects into cybenexId before afterViews
	 * runs.
	 */
	public static final String CYBENEXID = "com.cybenex.prace.DocumentDetailActivity.CybenexId";
	
	@ViewById(R.id.contactPicture)
	ImageView mContactPicture;
	
	@ViewById(R.id.contactName)
	TextView mContactName;
	
	@ViewById(R.id.message)
	TextView mMessage;
	
	@Extra(CYBENEXID)
	String cybenexId;
	
	private WebrtcClient mClient;
	
	@AfterViews
	void afterViews() {
		setContactPicture();
		onChange();
	}
	
	@UiThread
	public void setContactPicture(){
		Contact currentContact = CybenexManager.getInstance().getContact(cybenexId);
		// A contact without picture URLs shows the default large image, the same as an unknown
		// contact. With URLs, the default image serves as a placeholder until the load finishes.
		if (currentContact != null && currentContact.getPictureUrls() != null) {
			Picasso.with(this)
			.load(currentContact.getPictureUrls().getLarge())
			.placeholder(R.drawable.profile_picture_default_large)
			.into(mContactPicture);
		}
		else {
			Picasso.with(this)
			.load(R.drawable.profile_picture_default_large)
			.into(mContactPicture);
		}
	}
	
	@UiThread
	public void onChange() {
		// Looks the contact up again on its own, so the name reflects the cache at the time of
		// this call.
		Contact currentContact = CybenexManager.getInstance().getContact(cybenexId);
		String contactNameText;
		if (currentContact != null) {
			contactNameText = currentContact.getFullName();
		}
		else {
			contactNameText = getString(R.string.call_incoming_unknown_user);
		}
		
		mContactName.setText(contactNameText);
		mMessage.setText(getString(R.string.notificationsFriendsRequest));
		
	}
	
	@Click(R.id.reject)
	void reject() {
		MenuActivity_.intent(this).start();
		finish();
	}
	
	@Click(R.id.accept)
	void accept() {
		// The request is accepted through the contact's Jabber id. An unknown sender (shown as the
		// unknown user) has none here, so the request stays pending.
		Contact currentContact = CybenexManager.getInstance().getContact(cybenexId);
		if (currentContact != null)
			getClient().acceptFriendRequest(currentContact.getJabberId());
		MenuActivity_.intent(this).start();
		finish();
	}
	
	/** Local Methods **/
	
	private WebrtcClient getClient() {
		if (mClient == null) {
			mClient = WebrtcClient.getInstance(this);
			mClient.init();
		}
		return mClient;
	}
	
}
