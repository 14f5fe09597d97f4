/*
 * Handles the credentials step of registration, either by e-mail and password or by Facebook or
 * Google+ sign-in. On the e-mail path, submitEmail checks the fields locally, checkMail asks the
 * server to validate the address on a background thread, and isValid reports the result on the UI
 * thread, storing the e-mail on the activity before advancing. The social paths go through the
 * shared CybenexManager, with this fragment as its LoginListener. A new account then has its
 * nickname saved from the activity's user link in changeLink before the activity jumps to the
 * share step, while an existing account is refused and its token cleared. showProgress and
 * showText are posted to the UI thread so background code can call them.
 */
package com.cybenex.prace;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.api.Response;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.listener.LoginListener;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.model.UserSettings;
import com.cybenex.prace.model.ValidatorStatus;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.TextUtilsMore;
import com.facebook.AppEventsConstants;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Login fragment, offers three log in methods.
 *
 */
@EFragment(R.layout.register_login_fragment)
public class RegisterLoginFragment extends Fragment implements LoginListener {

    private RegisterActivity mActivity;
    /**
     * True once the server accepted the current e-mail text; the watcher in afterView clears it on
     * any edit, so the address is checked again.
     */
    private boolean mMailIsValid = false;

    @ViewById(R.id.register_login_fblogin_button)
    protected ImageButton mFbButton;

    @ViewById(R.id.register_login_gpluslogin_button)
    protected ImageButton mGplusButton;

    @ViewById(R.id.register_login_email_edittext)
    protected EditText mMailEditText;

    @ViewById(R.id.register_login_password_edittext)
    protected EditText mPasswordEditText;

    @ViewById(R.id.register_login_confirm_edittext)
    protected EditText mConfirmEditText;

    @ViewById(R.id.register_login_next_button)
    protected Button mNextButton;

    @Bean
    protected RestClientWrapper mRestClient;

    /**
     * Supplies the token that changeLink sends with the settings save; it is cleared when the
     * social account already exists.
     */
    @Bean
    protected LoginTokenService mLoginTokenService;

    /**
     * Sign-in flows started from this fragment return here, and the result goes to CybenexManager
     * rather than to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CybenexManager manager = CybenexManager.getInstance();
        // Re-binds the activity and this listener on the shared CybenexManager before forwarding,
        // so the login result reaches this fragment.
        manager.setActivity(mActivity).setLoginListener(this).ActivityResult(requestCode, resultCode, data);
    }

    @AfterViews
    public void afterView() {
        mActivity = (RegisterActivity) getActivity();

        // Listeners
        mConfirmEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send on the confirm field, the last of the three, works like pressing next.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    // Perform action on key press
                    mNextButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        mMailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mMailIsValid = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Click(R.id.register_login_next_button)
    protected void submitEmail() {
        AndroidUtils.hideKeyboard(mActivity);
        // Checks run in order: all three fields filled, password at least 2 characters, password
        // equal to its confirmation. The first failure shows its alert and nothing is stored; for
        // example "a"/"a" fails on length and "ab"/"ac" on the mismatch.
        if (!TextUtilsMore.isEmpty(mMailEditText) && !TextUtilsMore.isEmpty(mPasswordEditText)
                && !TextUtilsMore.isEmpty(mConfirmEditText)) {
            if (mPasswordEditText.getText().toString().length() < 2) {
                Crouton.showText(mActivity, R.string.register_login_tooshortpassword, Style.ALERT);
            } else if (!mPasswordEditText.getText().toString().equals(
                    mConfirmEditText.getText().toString())) {
                Crouton.showText(mActivity, R.string.register_login_invalidpasswords, Style.ALERT);
            } else {
                // The password is stored before the e-mail check, so it is set even if the server
                // later rejects the address.
                mActivity.setPassword(mPasswordEditText.getText().toString());
                // An address that was already accepted skips the server and is logged as a
                // completed registration right away.
                if (!mMailIsValid) {
                    // Locks every input and both social buttons until isValid calls
                    // showProgress(false).
                    showProgress(true);
                    checkMail();
                } else {
                    logRegistration("Example");
                    mActivity.goToNext();
                }
            }
        } else {
            Crouton.showText(mActivity, R.string.register_login_missingfields, Style.ALERT);
        }
    }

    @Background
    public void checkMail() {
        // The text is trimmed here and again when isValid stores it, so surrounding spaces reach
        // neither the server nor the activity; the confirmation message uses the untrimmed text.
        ValidatorStatus vs = mRestClient.checkEmail(mMailEditText.getText().toString().trim());
        isValid(vs);
    }

    @UiThread
    public void isValid(ValidatorStatus validatorStatus) {
        showProgress(false);
        if (validatorStatus.isValid()) {
            mMailIsValid = true;
            Crouton.showText(mActivity,
                    getString(R.string.register_login_validemail,
                            mMailEditText.getText().toString()),
                    Style.CONFIRM);
            mActivity.setEmail(mMailEditText.getText().toString().trim());
            mActivity.goToNext();
        } else {
            // True error reason
            String errorExplanation;
            // Unlike the link step, the server's own text is shown: the error message if it is
            // non-empty, otherwise the first error entry's text, otherwise a generic login error.
            if (!TextUtils.isEmpty(validatorStatus.getErrorMessage())) {
                errorExplanation = validatorStatus.getErrorMessage();
            } else if (validatorStatus.getError() != null && validatorStatus.getError().size() > 0
                    && !TextUtils.isEmpty(validatorStatus.getError().get(0).getText())) {
                errorExplanation = validatorStatus.getError().get(0).getText();
            } else // Default error reason
            {
                errorExplanation = getString(R.string.register_login_loginerror);
            }
            Crouton.showText(mActivity, errorExplanation, Style.ALERT);
        }
    }

    // OAuth

    @Background
    @Click(R.id.register_login_fblogin_button)
    protected void logInWithFacebook() {
        // showProgress posts to the UI thread, so calling it from this background method works.
        // The views stay locked until a login callback unlocks them.
        showProgress(true);
        CybenexManager manager = CybenexManager.getInstance();
        manager.setActivity(mActivity).setLoginListener(this).facebookLogin();
    }

    @Background
    @Click(R.id.register_login_gpluslogin_button)
    protected void logInWithGooglePlus() {
        // Both social logins set up the same manager binding and listener and differ only in the
        // final call.
        showProgress(true);
        CybenexManager manager = CybenexManager.getInstance();
        manager.setActivity(mActivity).setLoginListener(this).googlePlusLogin();
    }

    @Override
    public void loginSucceeded(GeneralInfo generalInfo, String from) {
        // For a new account, the provider is logged by substring match on from. If it matches
        // neither, no event is sent, but the link is still saved.
        if (generalInfo.isNewUser()) {
            if (from.contains("facebook")) {
                logRegistration("Facebook");
            } else if (from.contains("google")) {
                logRegistration("Google");
            }
            changeLink();
        } else {
            // User already exists
            showProgress(false);
            // An existing account ends the flow here: the views unlock, an alert is shown, and the
            // stored token is cleared so it is not kept for this registration.
            showText(getString(R.string.register_login_accountexists), Style.ALERT);
            // Clear token
            mLoginTokenService.clear();
        }
    }

    @Background
    protected void changeLink() {
        // Starts from the manager's current user info, converted to settings, and replaces only
        // the nickname with the link chosen in the link step.
        UserSettings session = CybenexManager.getInstance().getUserInfo().toUserSettings();
        session.setNickName(mActivity.getUserLink());
        // The save is authorized by the stored login token and runs on a background thread, which
        // is why the messages below go through showText.
        Response response = mRestClient.saveSettings(mLoginTokenService.get(), session);

        // On error the views unlock, the server's label is shown and the user stays on this step.
        // On success the activity goes straight to the share step instead of the next fragment.
        if (response.hasErrors()) {
            showProgress(false);
            showText(response.getErrorLabel(), Style.ALERT);
        } else {
            showProgress(false);
            showText(getString(R.string.register_login_accountcreated), Style.CONFIRM);
            mActivity.goToShare();
        }
    }

    @Override
    public void loginFailed(String error) {
        showProgress(false);
        showText("Error", Style.ALERT);
    }

    @UiThread
    protected void showProgress(boolean initiated) {
        // All inputs of this step toggle together, so a running check or login blocks another
        // submit or login.
        mActivity.progressAnimation(initiated);
        mFbButton.setEnabled(!initiated);
        mGplusButton.setEnabled(!initiated);
        mMailEditText.setEnabled(!initiated);
        mPasswordEditText.setEnabled(!initiated);
        mConfirmEditText.setEnabled(!initiated);
        mNextButton.setEnabled(!initiated);
    }

    /**
     * Marked @UiThread so that the login callbacks and changeLink, which run in the background,
     * can show a message.
     */
    @UiThread
    protected void showText(CharSequence text, Style style) {
        Crouton.showText(mActivity, text, style);
    }

    /**
     * Sends the same event type both to the app's own event log and as Facebook's
     * completed-registration event. The e-mail path passes a fixed label and the social paths pass
     * the provider name.
     */
    private void logRegistration(String eventType) {
        // Log registration
        CybenexManager.getInstance().sendDataEvents("Register", eventType, null, null, null);
        // Log FB registration
        CybenexManager.getInstance().sendFacebookEvents(getActivity(),
                    AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, eventType);
    }
}
