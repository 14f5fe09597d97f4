/*
 * Login screen that also serves as the account-authenticator activity when a new account is added.
 * Email/password, Facebook and Google+ sign-in each log an analytics event, show the progress
 * state and hand off to CybenexManager with this activity set as its LoginListener. The outcome
 * comes back through loginSucceeded or loginFailed. On success, a screen started by the
 * AccountManager creates the platform account and returns its name and type, while a normal launch
 * opens MenuActivity_ in a fresh task. onActivityResult routes Google+ resolution results into a
 * retry or a failure and hands all other results to the manager.
 */
package com.cybenex.prace;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.GooglePlusService;
import com.cybenex.prace.listener.LoginListener;
import com.cybenex.prace.manager.AccountAuthentificator;
import com.cybenex.prace.manager.CybenexContactsManager;
import com.cybenex.prace.model.Credentials;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.TextUtilsMore;
import com.google.android.gms.analytics.GoogleAnalytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * This activity will allow you to "log in". It allows you to connect to cybenex.
 * It basically is the Activity used when adding a new Account.
 */
@EActivity(R.layout.login_activity)
public class LoginActivity extends AccountAuthenticatorActivity implements LoginListener {

    @ViewById(R.id.login_email_edittext)
    protected EditText mEmailEditText;

    @ViewById(R.id.login_password_edittext)
    protected EditText mPasswordEditText;

    @ViewById(R.id.login_fblogin_button)
    protected ImageButton mFbButton;

    @ViewById(R.id.login_gpluslogin_button)
    protected ImageButton mGplusButton;

    @ViewById(R.id.login_progress)
    protected ProgressBar mProgressBar;

    @ViewById(R.id.login_submit_button)
    protected Button mSubmitButton;

    /**
     * Set only when an AccountManager request started this screen; loginSucceeded uses its
     * presence to choose between returning an account and opening the menu.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    private String mAuthTokenType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creates the app tracker, sets the fade-in transition and, for AccountManager launches,
        // keeps the authenticator response and token type from the extras.
        super.onCreate(savedInstanceState);
        ((CybenexManager) getApplication()).getTracker(
                CybenexManager.TrackerName.APP_TRACKER);
        overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
        final Bundle extras = getIntent().getExtras();
        // Only an AccountManager launch carries the authenticator response; a plain launch skips
        // this whole block.
        if (extras != null && extras.get(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE) != null) {
            mAuthTokenType = extras.getString(AccountAuthentificator.AUTHTOKEN_TYPE);
            mAccountAuthenticatorResponse =
                    (AccountAuthenticatorResponse) extras.get(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            final CybenexManager cybenexManager = CybenexManager.getInstance();
            // When general and user info are both already present, the login completes at once
            // with the stored info and no source.
            if (cybenexManager.getGeneralInfo() != null && cybenexManager.getUserInfo() != null)
                loginSucceeded(cybenexManager.getGeneralInfo(), null);
        }
    }

    public void finish() {
        super.finish();
        // Reverse of the onCreate transition: this screen fades out over the one below.
        overridePendingTransition(R.anim.stay, android.R.anim.fade_out);
    }

    @AfterViews
    protected void afterView() {
        // Applies the shared background, then makes the keyboard's send action on the password
        // field act like a tap on the submit button.
        CybenexManager.getInstance().changeBackground(this);
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Only the IME send action is consumed; any other action returns false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    mSubmitButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Validate fields and login if there is no error
     */
    @Click(R.id.login_submit_button)
    protected void validateFields() {
        AndroidUtils.hideKeyboard(LoginActivity.this);
        // Both fields must be non-empty by TextUtilsMore's check; otherwise an alert crouton is
        // shown and no request is made.
        if (!TextUtilsMore.isEmpty(mEmailEditText)
                && !TextUtilsMore.isEmpty(mPasswordEditText)) {
            logInWithCybenex();
        } else {
            Crouton.showText(LoginActivity.this, R.string.login_missingfields, Style.ALERT);
        }
    }

    /*-********************************************************************************-*/
    /*-*                            User login using Cybenex                             *-*/
    /*-********************************************************************************-*/

    @Background
    protected void logInWithCybenex() {
        // Runs on a background thread; progressAnimation posts itself to the UI thread.
        CybenexManager.getInstance().sendDataEvents("Login", "login Cybenex", null, null, null);
        Log.d("Cybenex", "LoginActivity: loginWithCybenex");
        progressAnimation(true);
        Credentials credentials = new Credentials();
        // The login is trimmed but the password is sent exactly as typed, so leading or trailing
        // spaces remain part of it.
        credentials.setLogin(mEmailEditText.getText().toString().trim());
        credentials.setPassword(mPasswordEditText.getText().toString());
        // setActivity and setLoginListener return the manager, so the calls chain; both are set
        // before the login starts, and its result arrives through loginSucceeded or loginFailed.
        CybenexManager.getInstance().setActivity(this).setLoginListener(this).cybenexLogin(credentials);
    }

    /*-********************************************************************************-*/
    /*-*                         User Recognition using Facebook                        *-*/
    /*-********************************************************************************-*/

    /**
     * Log in with facebook
     */
    @Background
    @Click(R.id.login_fblogin_button)
    protected void logInWithFacebook() {
        // Being both @Click and @Background, the tap returns at once and the Facebook login starts
        // off the UI thread.
        CybenexManager.getInstance().sendDataEvents("Login", "login Facebook", null, null, null);
        Log.d("Cybenex", "LoginActivity: loginWithFacebook");
        progressAnimation(true);
        CybenexManager.getInstance().setActivity(this).setLoginListener(this).facebookLogin();
    }

    @Background
    @Click(R.id.login_gpluslogin_button)
    protected void logInWithGooglePlus() {
        // Also called from onActivityResult to retry after the Google+ resolution prompt returns
        // RESULT_OK.
        CybenexManager.getInstance().sendDataEvents("Login", "login Google+", null, null, null);
        Log.d("Cybenex", "LoginActivity: loginWithGooglePlus");
        progressAnimation(true);
        CybenexManager.getInstance().setActivity(this).setLoginListener(this).googlePlusLogin();
    }

    @Override
    @UiThread
    public void loginSucceeded(GeneralInfo info, String from) {
        // Runs on the UI thread.
        Log.d("Cybenex", "LoginActivity: loginSucceed");
        progressAnimation(false);
        // In the authenticator case, the account is named after the user's email, the password is
        // stored with it, and name and type go back both as the authenticator result and as the
        // activity result before the screen closes.
        if (mAccountAuthenticatorResponse != null) {
            final AccountManager accMgr = AccountManager.get(this);
            final Account account = new Account(info.getUserEmail(), CybenexContactsManager.ACCOUNT_TYPE);
            accMgr.addAccountExplicitly(account, info.getUserPassword(), null);
            final Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, info.getUserEmail());
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, CybenexContactsManager.ACCOUNT_TYPE);
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, CybenexContactsManager.ACCOUNT_TYPE);
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // from may be null, as in the onCreate shortcut.
            CybenexManager.getInstance().sendFacebookEvents(this, "Login", from);
            // NEW_TASK together with CLEAR_TASK drops this login screen and everything under it,
            // so back from the menu does not return here.
            MenuActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
            finish();
        }
    }

    @Override
    @UiThread
    public void loginFailed(String reason) {
        // A reason containing "Network" (case-sensitive) shows the network error, and any other
        // reason shows the generic login error; for example, onActivityResult passes "Google",
        // which gets the generic message. reason must not be null because contains is called on
        // it.
        Log.d("Cybenex", "LoginActivity: loginFailed");
        progressAnimation(false);
        if (reason.contains("Network"))
            Crouton.showText(LoginActivity.this, R.string.login_error_network, Style.ALERT);
        else
            Crouton.showText(LoginActivity.this, R.string.login_loginerror, Style.ALERT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Cybenex", "LoginActivity: onActivityResult");
        // Request code 9000 retries the Google+ login once its account prompt was answered, and
        // fails it when the prompt was cancelled. All other results go to the manager, for example
        // to finish a Facebook login.
        if (requestCode == GooglePlusService.REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
            logInWithGooglePlus();
        } else if (requestCode == GooglePlusService.REQUEST_CODE_RESOLVE_ERR) {
            loginFailed("Google");
        } else {
            // The superclass handles the result before the manager sees it.
            super.onActivityResult(requestCode, resultCode, data);
            CybenexManager.getInstance().setActivity(this).setLoginListener(this).ActivityResult(requestCode, resultCode, data);
        }
    }

    /*-**********************************************************************-*/
    /*-*                             Utils Methods                          *-*/
    /*-**********************************************************************-*/

    /**
     * Open the link to recover the password
     */
    @Click(R.id.tv_forgetpass)
    protected void forget_password()
    {
        // Opens the password-recovery page through an ACTION_VIEW intent, usually in a browser.
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/account/forgetPassword"));
        startActivity(browserIntent);
    }


    /**
     * Show or hide progress holder
     *
     * @param enable progress animation enabled or not.
     */
    @UiThread
    protected void progressAnimation(boolean enable) {
        mProgressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
        // All three login buttons stay disabled while a request runs, so a second login cannot
        // start until a result calls this with false.
        mSubmitButton.setEnabled(!enable);
        mFbButton.setEnabled(!enable);
        mGplusButton.setEnabled(!enable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts Google Analytics activity reporting; onStop ends it.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
