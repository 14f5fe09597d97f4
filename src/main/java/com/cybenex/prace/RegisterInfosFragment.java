/*
 * Drives the registration data page. The Next button runs a three-stage chain: register the
 * account, log in, then save the chosen personal link as the nickname. Each stage runs on a
 * background thread and chains into the next on success. The registered and loggedin flags
 * remember finished stages, so pressing Next after a failure resumes at the failed stage instead
 * of registering again. Login completes through the LoginListener callbacks, and showProgress
 * disables the inputs during work and reports errors or success.
 */
package com.cybenex.prace;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.api.Response;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.listener.LoginListener;
import com.cybenex.prace.model.Credentials;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.model.SubscribeResponse;
import com.cybenex.prace.model.UserSettings;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.register_infos_fragment)
public class RegisterInfosFragment extends Fragment implements LoginListener {

	@Bean
	protected RestClientWrapper mRestClient;
	@Bean
	protected LoginTokenService mLoginTokenService;
	
	@ViewById(R.id.register_infos_firstname_edittext)
	protected EditText mFirstNameEditText;
	@ViewById(R.id.register_infos_lastname_edittext)
	protected EditText mLastNameEditText;
	@ViewById(R.id.register_infos_next_button)
	protected Button mNextButton;
	private RegisterActivity mActivity;
	/**
	 * Set true only after a registration without an error message and never reset. Later Next
	 * clicks therefore skip registration.
	 */
	private boolean registered = false;
	private boolean loggedin = false;
	
	@AfterViews
	protected void afterView(){
		this.mActivity = (RegisterActivity) getActivity();
		mLastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // The Send key on the last-name keyboard acts as a Next click and runs the same
	            // submit chain.
	            if (actionId == EditorInfo.IME_ACTION_SEND) { // For send action
	            	mNextButton.performClick();
	                handled = true;
	            }
	            return handled;
	        }
	    });
	}

	@UiThread
	@Click(R.id.register_infos_next_button)
	protected void submitRegister() {
		// Disables the fields and shows the activity's progress bar. Each path ends with another
		// showProgress(false, ...), on either error or success.
		showProgress(true, null, null);
		// Registration hasn't been done yet.
		if (!registered) {
			register();
		}
		// Not logged in yet
		else if (!loggedin) {
			login();
		}
		// Set personnal link
		else {
			changeLink();
		}
	}

	
	@Background
	protected void register(){
		// The names are trimmed; the image path, email and password come from the values stored on
		// the activity.
		SubscribeResponse subscribeResponse = CybenexManager.getInstance().cybenexRegister(mActivity.getImagePath(),mFirstNameEditText.getText().toString().trim(),
		mLastNameEditText.getText().toString().trim(),mActivity.getEmail(),mActivity.getPassword());
		// A non-null error message means failure. The progress hides with an alert, and registered
		// stays false, so the next click registers again.
		if(subscribeResponse.getErrorMsg() != null){
			showProgress(false, subscribeResponse.getErrorMsg(), Style.ALERT);
		} else {
			registered = true;
			login();
		}
	}
	
	// Service Cybenex Login
	@Background
	protected void login(){
		Credentials credentials = new Credentials();
		credentials.setLogin(mActivity.getEmail());
		credentials.setPassword(mActivity.getPassword());
		// This fragment becomes the shared manager's login listener, so the outcome arrives
		// through loginSucceeded or loginFailed below.
		CybenexManager.getInstance().setActivity(mActivity)
		.setLoginListener(this)
		.cybenexLogin(credentials);
	}
	
	@Override
	public void loginSucceeded(GeneralInfo user, String from) {
		loggedin = true;
		changeLink();
	}
	
	@Override
	public void loginFailed(String error) {
		// loggedin stays false, so the next Next click retries only the login.
		showProgress(false, getString(R.string.register_infos_loginerror), Style.ALERT);
	}

	// Service Personnal Link
	@Background
	protected void changeLink(){
		// Starts from the current user's settings and replaces only the nickname with the stored
		// user link, so every other setting is sent back unchanged.
		UserSettings us = CybenexManager.getInstance().getUserInfo().toUserSettings();
		us.setNickName(mActivity.getUserLink());
		Response response = mRestClient.saveSettings(mLoginTokenService.get(), us);
		if(response.hasErrors()){
			showProgress(false, response.getErrorLabel(), Style.ALERT);
		}else{
			showProgress(false, getString(R.string.register_infos_accountcreated), Style.CONFIRM);
			// goToNext advances one page, from infos to the share page.
			mActivity.goToNext();
		}
	}
	
	@UiThread
	protected void showProgress(boolean show, String msg, Style style){
		// Background methods also call this, and @UiThread posts the call to the main thread so
		// every view change happens there.
		mActivity.progressAnimation(show);
		mFirstNameEditText.setEnabled(!show);
		mLastNameEditText.setEnabled(!show);
		mNextButton.setEnabled(!show);
		if (msg != null && style != null) {
			Crouton.showText(mActivity, msg, style);
		}
	}
	
}
