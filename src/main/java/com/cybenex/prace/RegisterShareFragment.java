/*
 * Shows the final registration step, where the user can share the new profile link or go on to the
 * menu. doConfig builds mPostLink from the activity's user link and styles the prompt, and the
 * link button runs a ButtonAnimation over the share buttons. Facebook sharing uses the native
 * share dialog when it can, otherwise a feed web dialog on an open session, opening one first if
 * needed. Google+ goes through PlusShare, Twitter through a tweet-intent address that prefers the
 * Twitter app, and the last button through the system chooser. Each lifecycle callback drives the
 * Facebook UiLifecycleHelper, so session state and dialog results follow the fragment.
 */
package com.cybenex.prace;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.cybenex.prace.api.RestClientWrapper;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Final register activity fragment.
 *
 */
@EFragment(R.layout.register_share_fragment)
public class RegisterShareFragment extends Fragment {

    /**
     * Assigned in onCreate, which runs before the views are injected, so doConfig can already read
     * the user link from it.
     */
    private RegisterActivity mActivity;
    /**
     * Built in doConfig from a fixed base address plus the user link; every share action posts
     * this value.
     */
    private String mPostLink;
    /**
     * Created with no status callback; it has to receive each lifecycle call below, in step with
     * the fragment.
     */
    private UiLifecycleHelper uiHelper;

    @ViewById(R.id.register_share_circle_circle)
    View mCircle;

    @ViewById(R.id.register_share_link_button)
    ImageButton mLinkButton;

    @ViewById(R.id.register_share_share_textview)
    TextView mShareTextView;

    @ViewById(R.id.register_share_google_button)
    ImageButton mGoogleButton;

    @ViewById(R.id.register_share_twitter_button)
    ImageButton mTwitterButton;

    @ViewById(R.id.register_share_more_button)
    ImageButton mMoreButton;

    @ViewById(R.id.register_share_facebook_button)
    ImageButton mFacebookButton;

    @Bean
    protected RestClientWrapper mRestClient;

    @AfterViews
    public void doConfig() {
        // The link is appended as it is; for example, a link of "abc" gives the base address
        // followed by "abc".
        mPostLink = "https://profiles.example/" + mActivity.getUserLink();

        String createYour = getString(R.string.register_share_share_part1);
        String cybenexLink = getString(R.string.register_share_share_part2);

        // Same split styling as the other steps: only the space and part two get the orange italic
        // spans.
        SpannableString orangeText = new SpannableString(createYour + " " + cybenexLink);
        orangeText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
                createYour.length(), orangeText.length(), 0);
        orangeText.setSpan(new StyleSpan(Typeface.ITALIC),
                createYour.length(), orangeText.length(), 0);

        mShareTextView.setText(orangeText, BufferType.SPANNABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (RegisterActivity) getActivity();
        // The helper is created and given the saved state here, before onResume forwards to it.
        uiHelper = new UiLifecycleHelper(mActivity, null);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the helper lets Facebook dialog results and the session opened in
        // fbPostWall complete; no dialog callback is passed.
        uiHelper.onActivityResult(requestCode, resultCode, data, null);
    }

    @Click(R.id.register_share_link_button)
    public void clickOnShare() {
        ButtonAnimation ba = new ButtonAnimation();
        ba.translateButton(mLinkButton, mCircle, mFacebookButton,
                mGoogleButton, mTwitterButton, mMoreButton);
    }

    @Click(R.id.register_share_go_button)
    public void onNextClick() {
        mActivity.goToMenu();
    }

    @Click(R.id.register_share_facebook_button)
    @UiThread
    public void fbPostWall() {
        // Three cases: the share dialog when Facebook can present it, else a feed dialog on an
        // open session, else open a session and try again.
        boolean canPresentShareDialog = FacebookDialog.canPresentShareDialog(mActivity);

        if(canPresentShareDialog) {

            FacebookDialog shareDialog = new FacebookDialog
                    .ShareDialogBuilder(mActivity)
                    .setLink(mPostLink)
                    .build();
            shareDialog.present();

        } else {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                Bundle postParams = new Bundle();
                postParams.putString("link", mPostLink);
                WebDialog.FeedDialogBuilder wdb = new WebDialog.FeedDialogBuilder(getActivity(),
                        session,
                        postParams);
                WebDialog dialog = wdb.build();
                dialog.show();
            } else {
                // Once the session state is open, the callback calls fbPostWall again, which with
                // the session now open reaches the feed dialog if the share dialog is still
                // unavailable. If the session never opens, nothing is posted.
                Session.openActiveSession(mActivity, this, true, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (state.isOpened()) {
                            fbPostWall();
                        }
                    }
                });
            }
        }
    }

    @Click(R.id.register_share_google_button)
    @UiThread
    public void googlePlusTrigger() {
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        // When Play services are not usable, the library's own error dialog is shown and no share
        // starts.
        if (available != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(available, mActivity, 0).show();
        } else {
            Intent shareIntent = new PlusShare
                    .Builder(mActivity)
                    .setType("text/plain")
                    .setText(getString(R.string.register_share_googleplus) + " " + mPostLink)
                    .getIntent();
            // Started with request code 0; the result comes back through onActivityResult above.
            startActivityForResult(shareIntent, 0);
        }
    }

    @Background
    @Click(R.id.register_share_twitter_button)
    public void twitterTrigger() {

        // The message and the link are joined into the query text as they are.
        String tweetUrl = "https://twitter.com/intent/tweet?text="
                + getString(R.string.register_share_twitter) + " " + mPostLink;
        Uri uri = Uri.parse(tweetUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Among the activities that can open the address, the Twitter app is chosen when it is
        // found. Otherwise the intent stays implicit and any matching handler opens it.
        List<ResolveInfo> resInfo = getActivity().getPackageManager().
                queryIntentActivities(intent, 0);
        for(ResolveInfo resolveInfo : resInfo) {
            String pkgName = resolveInfo.activityInfo.packageName;
            if(pkgName.equals("com.twitter.android")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    @Background
    @Click(R.id.register_share_more_button)
    public void linkedInTrigger() {
        // The generic share: subject and body go into a plain-text ACTION_SEND shown through a
        // chooser, so the user can pick any app.
        String shareBody = getString(R.string.register_share_content) + " " + mPostLink;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.register_share_title));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent,
                getString(R.string.register_share_picker)));
    }
}
