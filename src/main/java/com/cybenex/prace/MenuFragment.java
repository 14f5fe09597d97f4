/*
 * Shows the side menu. Once its views are bound, it fills the profile picture, location and mood
 * from the shared CybenexManager state. Pressing Enter in the mood field pushes the new mood to
 * the call client, saves it on a background thread and stores it in the cached user info. Each
 * navigation button click passes its own view id to the hosting MenuActivity through
 * switchFragment. selectButton recolors the buttons to mark the current one, and init must run
 * first because it builds the button list. The support, logout and profile clicks leave the menu.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.api.call.CallClient;
import com.cybenex.prace.model.Mood;
import com.cybenex.prace.model.PictureProfiles;
import com.cybenex.prace.model.UserInfo;
import com.cybenex.rtcclient.Presence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.menu_fragment)
public class MenuFragment extends Fragment{

	private static final String TAG = MenuFragment.class.getName(); 
	
	/**
	 * init builds this list from the five navigation buttons. selectButton iterates it, so the
	 * list is null until the views are bound.
	 */
	private List<Button> mButtons;
	
	@ViewById(R.id.btn_home)
	protected Button mHome;
	@ViewById(R.id.btn_timeline)
	protected Button mTimeline;
	@ViewById(R.id.btn_gallery)
	protected Button mGallery;
	@ViewById(R.id.btn_promote)
	protected Button mPromote;
	@ViewById(R.id.btn_settings)
	protected Button mSettings;
	@Bean
	protected RestClientWrapper mRestClientWrapper;
	
	@ViewById(R.id.tv_locate)
	protected TextView mLocalisation;
	@ViewById(R.id.tv_humor)
	protected EditText mHumor;
	@ViewById(R.id.img_profile)
	protected ImageView mImgProfile;
	
	@AfterViews
	protected void init(){
		
		final CybenexManager manager = CybenexManager.getInstance();
		PictureProfiles pp = manager.getProfilePictures();
		
		if (pp != null){
			// The screenLayout mask picks the extra-large bitmap only on xlarge screens. Every
			// other size gets the large one.
			if((getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE){                     
			    mImgProfile.setImageBitmap(pp.getXlarge());
			} else {
				mImgProfile.setImageBitmap(pp.getLarge()); 
			}
		}
		
		UserInfo userInfo = manager.getUserInfo();
		
		// Without user info, the location, the mood text and the Enter listener are all skipped,
		// but the buttons are still set up below.
		if(userInfo != null){
		// Get city & country
		if(manager.getUserInfo().getCity() != null && manager.getUserInfo().getCity().trim().length() > 0){
			// Runs of whitespace in the city collapse to single spaces, so "  New   York " becomes
			// "New York, " followed by the country.
			mLocalisation.setText(manager.getUserInfo().getCity().trim().replaceAll("\\s+"," ") + ", " + manager.getUserInfo().getCountry());
		}else{
			mLocalisation.setText(manager.getUserInfo().getCountry());
		}
		
		// Get mood
		mHumor.setText(manager.getUserInfo().getMood());
		mHumor.setOnKeyListener(new EditText.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    // Only key-down of Enter is handled. The matching key-up and all other keys return
			    // false, so the EditText processes them normally.
			    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			    	InputMethodManager imm =  (InputMethodManager)manager.getBaseContext()
							.getSystemService(Activity.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( mHumor.getWindowToken(), 0 );
					// After the keyboard hides, the mood text is read three times: it is sent as
					// the presence message with AVAILABLE status, saved to the server, and written
					// into the cached user info.
					CallClient.getInstance().changeMood(mHumor.getText().toString(),Presence.AVAILABLE.value());
					saveMood(manager.getGeneralInfo().getLoginToken(), mHumor.getText().toString());
					manager.getUserInfo().setMood(mHumor.getText().toString());
			        return true;
			    }
			    return false;
			}
		});
		}
		mButtons = new ArrayList<Button>(Arrays.asList(
				mHome, mTimeline,
				mGallery, mPromote, mSettings));
		
		// Home is highlighted first. On a first start the promote button then takes the highlight,
		// because selectButton recolors every button on each call.
		selectButton(R.id.btn_home);
		
		if (getActivity() instanceof MenuActivity && ((MenuActivity) getActivity()).firstStart) {
			selectButton(R.id.btn_promote);
		}
	}	
	
	/**
	 * Runs off the UI thread so the blocking REST call does not stall the menu.
	 */
	@Background
	void saveMood(String token, String mood) {
		Mood newMood = new Mood();
		newMood.setMoodMsg(mood);
		mRestClientWrapper.changeMood(token, newMood);
	}
	
	@Click(R.id.btn_home)
	public void showHome() {
		switchFragment(mHome);
	}

	@Click(R.id.btn_timeline)
	public void showTimeline() {
		switchFragment(mTimeline);
	}

	@Click(R.id.btn_gallery)
	public void showGallery() {
		switchFragment(mGallery);
	}
	
	@Click(R.id.btn_promote)
	public void showPromote() {	
		switchFragment(mPromote);
	}
	
	@Click(R.id.btn_settings)
	public void showSettings() {
		switchFragment(mSettings);
	}
	
	@Click(R.id.btn_support)
	public void showSupport() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/clients/widgets/WIDGET_ID.html?sso="+ CybenexManager.getInstance().getGeneralInfo().getUserVoiceSSO()));
		startActivity(browserIntent);
	}
	
	@Click(R.id.btn_logout)
	public void logout() {
		((MenuActivity)getActivity()).logout();
	}
	
	@Click(R.id.img_profile)
	public void showProfile() {
		Profile_.intent(this).start();
	}
	
	/**
	 * Does nothing when the fragment is detached or hosted by anything other than MenuActivity.
	 * The button's view id is what MenuActivity receives to choose the content.
	 */
	private void switchFragment(Button selectedButton) {		
		if (getActivity() == null)
			return;
		
		if (getActivity() instanceof MenuActivity) {
			MenuActivity fca = (MenuActivity) getActivity();
			fca.switchContent(selectedButton.getId());
		}
	}
	
	public void selectButton(int selectedButtonId) {
		int color;
		// Example: with the promote id, promote turns orange and the other four turn white. An id
		// that is not in the list, such as the support button's, leaves all five white.
		for (Button btn : mButtons) {
			if (btn.getId() == selectedButtonId) {
				color = getResources().getColor(R.color.orange);
			} else {
				color = Color.WHITE;
			}
			btn.setTextColor(color);
			// Index 0 of getCompoundDrawables is the left drawable, tinted with the same color as
			// the text, so each button here needs a left drawable.
			btn.getCompoundDrawables()[0].setColorFilter(
					color, PorterDuff.Mode.SRC_ATOP);
		}
	}

}
