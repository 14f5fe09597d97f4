/*
 * Hosts the five-step registration wizard in a ViewPager: link, login, upload, infos and share
 * pages, in that order. The pages store what they collect (link, image path, names, email,
 * password) through the setters here and read it back later, so this activity holds the state the
 * pages share. Pages move forward with goToNext or goToShare. progressAnimation shows the progress
 * bar, which blocks Back while work runs. goToMenu ends the flow by opening the menu with the
 * first-start flag, and activity results are forwarded to the page on screen.
 */
package com.cybenex.prace;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cybenex.prace.adapter.MyPagerAdapter;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.GooglePlusService;
import com.cybenex.prace.utils.AndroidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;
import java.util.Vector;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.register_activity)
public class RegisterActivity extends SherlockFragmentActivity {
	

	@ViewById(R.id.register_viewpager)
	protected ViewPager mViewPager;
	
	@ViewById(R.id.register_progress)
	protected ProgressBar mProgressBar;
	@Bean
	GooglePlusService mGooglePlusService;
	
	private Bundle mMainFragmentArgs;
	private MyPagerAdapter mPagerAdapter;
	private String mUserLink;
	private String mImagePath;
	private String mFirstname;
	private String mLastname;
	private String mEmail;
	private String mPassword;
	/**
	 * Set by the first Back press on a page after the first one; goToNext and goToShare clear it.
	 * So leaving from such a page takes two presses, and the second goes to the default Back
	 * handling.
	 */
	private boolean mPressBackOnce = false;
	
	@AfterViews
	public void afterView(){
		CybenexManager.getInstance().changeBackground(this);
		// The insertion order is the page order. goToShare relies on the share page being last.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, RegisterLinkFragment_.class.getName()));
		fragments.add(Fragment.instantiate(this, RegisterLoginFragment_.class.getName()));
		fragments.add(Fragment.instantiate(this, RegisterUploadFragment_.class.getName()));
		fragments.add(Fragment.instantiate(this, RegisterInfosFragment_.class.getName()));
		fragments.add(Fragment.instantiate(this, RegisterShareFragment_.class.getName()));
		
		// The adapter keeps this list, and onActivityResult later asks it for the current page's
		// fragment.
		mPagerAdapter = new MyPagerAdapter(super.getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mPagerAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    ((CybenexManager) getApplication()).getTracker(
	              CybenexManager.TrackerName.APP_TRACKER);
		overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
	}	
	
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay, android.R.anim.fade_out);
    }
	/**
	 * Getters & Setters
	 */
	public void setUserLink(String Link){
		this.mUserLink = Link;
	}
	
	public void setImagePath(String Path){
		this.mImagePath = Path;
	}
	
	public void setFirstname(String Firstname){
		this.mFirstname = Firstname;
	}
	
	public void setLastname(String Lastname){
		this.mLastname = Lastname;
	}
	
	public void setEmail(String email){
		this.mEmail = email;
	}
	
	public void setPassword(String password){
		this.mPassword = password;
	}

	public String getUserLink(){
		return this.mUserLink;
	}
	
	public String getImagePath(){
		return this.mImagePath;
	}

	public String getFirstname(){
		return this.mFirstname;
	}
	
	public String getLastname(){
		return this.mLastname;
	}
	
	public String getEmail(){
		return this.mEmail;
	}

	public String getPassword(){
		return this.mPassword;
	}
	
	/**
	 * Saves the main fragment state
	 */
	public void saveMainFragmentState(Bundle args) {
		this.mMainFragmentArgs = args;
	}
	
	public Bundle getSavedMainFragmentState() {
		return mMainFragmentArgs;
	}
	
	/**
	 * Navigation between the registration pages.
	 */
	@UiThread
	public void goToNext(){
		AndroidUtils.hideKeyboard(this);
		mPressBackOnce = false;
		// ViewPager keeps the index in range, so a call on the last page stays on the share page.
		mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
	}
	
	@UiThread
	public void goToShare(){
		AndroidUtils.hideKeyboard(this);
		mPressBackOnce = false;
		// Example: with five pages, getCount()-1 is 4, the share page, skipping every page in
		// between.
		mViewPager.setCurrentItem(mPagerAdapter.getCount()-1);
	}
	
	@UiThread
	public void goToMenu(){
		Intent intent = new Intent(this, MenuActivity_.class);
		// Flags the menu as a first start. finish then removes the wizard from the back stack.
		intent.putExtra(MenuActivity.FIRSTSTART, true);
		startActivity(intent);
		finish();
	}
	
	@UiThread
	protected void progressAnimation(boolean show) {
		if (show) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		else {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// A visible progress bar means a request is running, so Back is ignored entirely until it
		// hides.
		if (mProgressBar.getVisibility() != View.GONE) {
			return;
		}
		// On the first page, Back goes straight to the default handling with no warning.
		if (mViewPager.getCurrentItem() > 0 && !mPressBackOnce) {
			AndroidUtils.hideKeyboard(this);
			Crouton.showText(this, R.string.register_pressback, Style.INFO);
			mPressBackOnce = true;
		}
		else {	super.onBackPressed();	}
	}

	/**
	 * Forwards activity results to the current page
	 */
	
	@Override
	public void onActivityResult(int requestCode, int responseCode,Intent intent) {
		// Only the page currently on screen receives the result; the superclass is not called.
		Fragment f = mPagerAdapter.getItem(mViewPager.getCurrentItem());
		f.onActivityResult(requestCode, responseCode, intent);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	  }
}
