/*
 * Collects the profile link (nickname) for registration, has the server check it, and moves the
 * activity on once it is accepted. afterView fills the field from the link stored on the activity
 * and makes the keyboard's send action press the next button; any edit clears mLinkIsValid.
 * submitLink either advances at once for text that was already accepted, or locks the input and
 * runs checkNickname on a background thread. The result goes to isValid on the UI thread, which
 * unlocks the views and then either saves the link and advances or shows an alert.
 */
package com.cybenex.prace;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.model.ValidatorStatus;
import com.cybenex.prace.utils.AndroidUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Get link fragment
 *
 */
@EFragment(R.layout.register_link_fragment)
public class RegisterLinkFragment extends Fragment {

    /**
     * Set in afterView by casting the host, so every handler below needs the host to be a
     * RegisterActivity and afterView to have run first.
     */
    private RegisterActivity mActivity;
    /**
     * True only after the server accepted the current text; any edit clears it, so a changed link
     * is checked again.
     */
    private boolean mLinkIsValid = false;

    @ViewById(R.id.register_link_name_edittext)
    protected EditText mNameEditText;

    @ViewById(R.id.register_link_create_textview)
    protected TextView mCreateTextView;

    @ViewById(R.id.register_link_next_button)
    protected Button mNextButton;

    @SystemService
    protected InputMethodManager mInputMethodManager;

    @Bean
    protected RestClientWrapper mRestClient;

    @AfterViews
    public void afterView() {
        mActivity = (RegisterActivity) getActivity();

        // Restores a link the activity already holds, for example when the user comes back to this
        // step.
        mNameEditText.setText(mActivity.getUserLink());

        String createYour = getString(R.string.register_link_create_part1);
        String cybenexLink = getString(R.string.register_link_create_part2);

        // Only the separating space and the second part are styled, because the spans run from the
        // end of part one to the end of the text. For example, parts of 6 and 4 characters give
        // length 11 and spans over indices 6 to 11.
        SpannableString orangeText = new SpannableString(createYour + " " + cybenexLink);
        orangeText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
                createYour.length(), orangeText.length(), 0);
        orangeText.setSpan(new StyleSpan(Typeface.ITALIC),
                createYour.length(), orangeText.length(), 0);

        mCreateTextView.setText(orangeText, BufferType.SPANNABLE);

        mNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is consumed; returning false for any other action lets the
                // editor handle it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    // Perform action on key press
                    mNextButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        mNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit resets the flag, even one that restores the checked value, so the next
                // submit asks the server again.
                mLinkIsValid = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Click(R.id.register_link_link_textview)
    public void onLinkClick() {
        AndroidUtils.showKeyboard(mActivity);
    }

    @Click(R.id.register_link_next_button)
    public void submitLink() {
        AndroidUtils.hideKeyboard(mActivity);
        // Text that was already accepted skips the network round trip.
        if (!mLinkIsValid) {
            mActivity.progressAnimation(true);
            // The field and button stay disabled until isValid enables them again, so the text
            // cannot change and no second check can start while the request runs.
            mNameEditText.setEnabled(false);
            mNextButton.setEnabled(false);
            checkNickname();
        } else {
            mActivity.goToNext();
        }
    }

    @Background
    public void checkNickname() {
        // Runs off the UI thread; the field is disabled at this point, so the text sent is the
        // text that was submitted.
        ValidatorStatus vs = mRestClient.checkNickname(mNameEditText.getText().toString());
        isValid(vs);
    }

    @UiThread
    public void isValid(ValidatorStatus validatorStatus) {
        mActivity.progressAnimation(false);
        mNameEditText.setEnabled(true);
        mNextButton.setEnabled(true);
        // The link is stored on the activity before it advances, so later steps, such as the share
        // step, read the accepted value.
        if (validatorStatus.isValid()) {
            mLinkIsValid = true;
            Crouton.showText(mActivity,
                    getString(R.string.register_link_validnickname,
                            mNameEditText.getText().toString()),
                    Style.CONFIRM);
            mActivity.setUserLink(mNameEditText.getText().toString());
            mActivity.goToNext();
        } else {
            String errorExplanation;
            // The server's own wording is never shown. A non-empty error message maps to one fixed
            // string, a non-empty first error entry maps to another, and anything else gives the
            // generic invalid-nickname string.
            if (!TextUtils.isEmpty(validatorStatus.getErrorMessage())) {
                errorExplanation = getString(R.string.register_link_bad_params);
            } else if (validatorStatus.getError() != null && validatorStatus.getError().size() > 0
                    && !TextUtils.isEmpty(validatorStatus.getError().get(0).getText())) {
                errorExplanation = getString(R.string.register_link_empty);
            } else {
                // Default error reason
                errorExplanation =
                        getString(R.string.register_link_invalidnickname);
            }

            Crouton.showText(mActivity, errorExplanation, Style.ALERT);
        }
    }
}
