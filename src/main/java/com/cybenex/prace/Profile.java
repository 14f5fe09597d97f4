/*
 * Shows a profile: either the contact passed in the USER extra or, when none is passed, the
 * signed-in user from CybenexManager. Both branches fill the name, a public link built from the
 * nickname or the id, and city and country. Only the own-profile branch shows the edit button and
 * the mood, and edit opens the menu on its settings page. onCreate and finish add fade transitions
 * on entry and exit.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.model.Contact;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.profile)
public class Profile extends Activity {

	public final static String USER = "thisUser";
	
	@ViewById(R.id.imageView)
	ImageView mAvatar;
	
	@ViewById
	TextView tvName;
	
	@ViewById
	TextView tvLocalisation;
	
	@ViewById
	TextView tvCountry;
	
	@ViewById
	TextView tvLink;
	
	@ViewById(R.id.btn_edit)
	ImageButton mEditButton;
	
	@ViewById(R.id.tv_mood)
	TextView mTvMood;
	
	@Extra(USER)
	Contact user;
	
	@Bean
	protected RestClientWrapper mRestClientWrapper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fades this screen in while the screen underneath holds still with the stay animation.
		// finish mirrors this with a fade out.
		overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
	}
	
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay, android.R.anim.fade_out);
    }
	
	@AfterViews
	void afterView(){
		
	
		//Use the current manager 
		CybenexManager manager = CybenexManager.getInstance();
		manager.changeBackground(this);
		//Contact selected, we need to show his parameters
		if(user!=null){
		// Missing picture URLs load nothing, so the placeholder stays.
		Picasso.with(this)
		.load(user.getPictureUrls() != null ? user.getPictureUrls().getXlarge() : null)
		.noFade()
		.centerCrop()
		.resize(150,150)
		.placeholder(R.drawable.profile_picture_default_thumbnail)
		.into(mAvatar);
		
		tvName.setText(user.getFullName());
		// An empty nickname falls back to the Cybenex id in the public link.
		if(user.getNickName().length()==0)
			tvLink.setText("link.example/"+user.getCybenexId());
		else
			tvLink.setText("link.example/"+user.getNickName());
		
		// Get city & country
		if(user.getCity() != null && user.getCity().trim().length() > 0){
			// With a city, the collapsed city goes in the localisation view and the country in its
			// own view. Without one, the country moves into the localisation view and the country
			// view keeps its layout text.
			tvLocalisation.setText(user.getCity().trim().replaceAll("\\s+"," "));
			tvCountry.setText(user.getCountry());
		}else{
			tvLocalisation.setText(user.getCountry());
		}
		//Contact selected by me, I need to show MY parameters
		}else{
			// The bitmap comes from the cached profile pictures with no null check here, so they
			// must be loaded before this branch runs.
			mAvatar.setImageBitmap(manager.getProfilePictures().getXlarge());
			tvName.setText(manager.getUserInfo().getFirstName()+" "+manager.getUserInfo().getLastName());
			if(manager.getUserInfo().getNickName().length()==0)
				tvLink.setText("link.example/"+manager.getUserInfo().getCybenexId());
			else
				tvLink.setText("link.example/"+manager.getUserInfo().getNickName());

			// Get city & country
			if(manager.getUserInfo().getCity() != null && manager.getUserInfo().getCity().trim().length() > 0){
				tvLocalisation.setText(manager.getUserInfo().getCity().trim().replaceAll("\\s+"," "));
				tvCountry.setText(manager.getUserInfo().getCountry());
			}else{
				tvLocalisation.setText(manager.getUserInfo().getCountry());
			}
			// Only this branch shows the edit button and the mood. For another contact they keep
			// their layout state.
			mEditButton.setVisibility(View.VISIBLE);
			mTvMood.setText(manager.getUserInfo().getMood());
		}
	}
	
	@Click(R.id.btn_edit)
	public void loadSettings() {
		// The settings(true) extra is passed on to MenuActivity. Finishing closes this screen, so
		// Back from the menu does not return here.
		MenuActivity_.intent(this).settings(true).start();
		finish();
	}

	
}
