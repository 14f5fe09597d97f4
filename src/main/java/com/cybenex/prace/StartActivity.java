/*
 * Decides at launch whether the user is signed in and routes accordingly. start takes one of three
 * paths. General info already held by CybenexManager opens the signed-in screen directly. No
 * stored token shows the buttons. A stored token is checked in the background by checkLoginToken,
 * whose result comes back through loginTokenChecked on the UI thread. mChecking covers the span of
 * that check so onNewIntent does not start a second one, and openSignedIn always finishes this
 * activity after starting the next screen.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.jalnovia.showcaseview.ShowcaseManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * The launcher. Signed out it offers the create-link and login buttons. A stored login token is
 * checked in the background and, when valid, leads to the menu, or to the screen a push
 * notification names.
 */
@EActivity(R.layout.start_activity)
public class StartActivity extends Activity {

    @ViewById(R.id.start_link_button)
    protected Button mLinkButton;

    @ViewById(R.id.start_login_button)
    protected Button mLoginButton;

    @Bean
    protected LoginTokenService mLoginTokenService;

    @Pref
    protected CybenexPrefs_ mCybenexPrefs;

    /**
     * True while a stored token is being checked, so a new intent arriving meanwhile is only
     * stored and routed when the check ends.
     */
    private boolean mChecking = false;

    /**
     * Limits the showcase to one showing per activity instance, even when showSignedOut runs again
     * after a new intent.
     */
    private boolean mShowcaseShown = false;

    @AfterViews
    protected void afterViews() {
        CybenexManager.getInstance().changeBackground(this);
        start();
    }

    /**
     * Push notifications reuse this screen when it is on top (FLAG_ACTIVITY_SINGLE_TOP).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in openSignedIn see the push's extras instead of the original
        // launch intent.
        setIntent(intent);
        if (!mChecking)
            start();
    }

    private void start() {
        // Already signed in in this process: the token was checked then.
        if (CybenexManager.getInstance().getGeneralInfo() != null) {
            openSignedIn();
        } else if (TextUtils.isEmpty(mCybenexPrefs.loginToken().get())) {
            showSignedOut();
        } else {
            mChecking = true;
            // The buttons become INVISIBLE rather than GONE, so the layout keeps its shape while
            // the check runs.
            showButtons(false);
            checkLoginToken();
        }
    }

    /**
     * getGeneralInfo returns null for a rejected token and then clears the stored preferences.
     */
    @Background
    protected void checkLoginToken() {
        Log.d("Cybenex", "StartActivity: checkLoginToken");
        GeneralInfo info = mLoginTokenService.getGeneralInfo();
        if (info != null) {
            CybenexManager manager = CybenexManager.getInstance();
            // Stores the new info under the current getFrom value, so a later start takes the
            // first branch without another network check.
            manager.setGeneralInfo(info, manager.getFrom());
        }
        loginTokenChecked(info != null);
    }

    @UiThread
    protected void loginTokenChecked(boolean valid) {
        // Cleared before routing, so an intent arriving after a failed check runs start again.
        mChecking = false;
        if (valid)
            openSignedIn();
        else
            showSignedOut();
    }

    /**
     * A push names its screen through its extras: a media hash opens the document, a sender id
     * the friend request. Every other start opens the menu. The extras are passed on.
     */
    private void openSignedIn() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Intent next;
        // An intent lacking either the notification action or extras goes to the menu. Example: a
        // push whose extras hold MEDIAHASH opens DocumentDetailActivity_ with those extras.
        if (GCMIntentService.SHOW_NOTIFICATION_ACTION.equals(intent.getAction()) && extras != null) {
            if (extras.containsKey(DocumentDetailActivity.MEDIAHASH))
                next = new Intent(this, DocumentDetailActivity_.class);
            else if (extras.containsKey(Notifications.CYBENEXID))
                next = new Intent(this, Notifications_.class);
            else
                next = new Intent(this, MenuActivity_.class);
            next.putExtras(extras);
        } else {
            next = new Intent(this, MenuActivity_.class);
        }
        startActivity(next);
        // Finishing removes the launcher from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    private void showSignedOut() {
        showButtons(true);
        if (!mShowcaseShown) {
            mShowcaseShown = true;
            new ShowcaseManager(this).showcaseStartActivity();
        }
    }

    private void showButtons(boolean show) {
        mLinkButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mLoginButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Click(R.id.start_link_button)
    protected void createLink() {
        // The launcher is not finished here, so it stays below the register and login screens.
        RegisterActivity_.intent(this).start();
    }

    @Click(R.id.start_login_button)
    protected void logIn() {
        LoginActivity_.intent(this).start();
    }
}
