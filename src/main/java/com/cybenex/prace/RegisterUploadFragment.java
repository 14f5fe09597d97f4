/*
 * Lets the user pick a profile picture from the gallery or the camera during registration, or skip
 * the step. The pick is started through AndroidUtils, and its result comes back in
 * onActivityResult. On success it records the file on the fragment and its path on the activity
 * and shows the image; on failure it restores the previous pending file. Both Uris are instance
 * state, so a camera capture survives the fragment being recreated.
 */
package com.cybenex.prace;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.Constants;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
* Profile picture upload fragment.
*
*/
@EFragment(R.layout.register_upload_fragment)
public class RegisterUploadFragment extends Fragment implements Constants {

    /**
     * Set in afterView; the click handlers and result callbacks use it, so they need the views to
     * have been injected first.
     */
    private RegisterActivity mActivity;

    @ViewById(R.id.register_upload_explain_textview)
    protected TextView mExplainTextView;

    @ViewById(R.id.register_upload_profile_imageview)
    protected ImageView mProfileImageView;

    /**
     * The camera path sets this before the camera returns, and it is handed to
     * requestFileActivityResult when the result arrives.
     */
    @InstanceState
    protected Uri mPendingFileUri;

    /**
     * Last file chosen successfully, put back into mPendingFileUri when a pick fails.
     */
    @InstanceState
    protected Uri mOldPendingFileUri;

    @AfterViews
    protected void afterView() {
        mActivity = (RegisterActivity) getActivity();

        String uploadYour = getString(R.string.register_upload_uploadpicture_part1);
        String profilePic = getString(R.string.register_upload_uploadpicture_part2);

        // Styled like the other steps: orange italic from the end of part one to the end of the
        // text.
        SpannableString orangeText = new SpannableString(uploadYour + " " + profilePic);
        orangeText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
                uploadYour.length(), orangeText.length(), 0);
        orangeText.setSpan(new StyleSpan(Typeface.ITALIC),
                uploadYour.length(), orangeText.length(), 0);

        mExplainTextView.setText(orangeText, BufferType.SPANNABLE);

    }

    @Background
    @Click(R.id.register_upload_gallery_button)
    void uploadFromGallery() {
        AndroidUtils.getImageFromGallery(mActivity);
    }

    @Background
    @Click(R.id.register_upload_camera_button)
    void uploadFromCamera() {
        mPendingFileUri = AndroidUtils.getImageFromCamera(mActivity);
    }

    void setProfilePicture(Uri newUri) {
        // fit() takes the view's size once it is laid out, e.g. after a recreation while the
        // camera app was in front.
        Picasso.with(mActivity)
                .load(newUri)
                .noFade()
                .centerCrop()
                .fit()
                .placeholder(R.drawable.profile_picture_default_medium)
                .into(mProfileImageView);
    }

    /**
     *  @brief set pending file uri - the file chosen by the user (picture) - for upload
     *  @param pendingFileUri - must not be null
     */
    public void setPendingFileUri(Uri pendingFileUri) {
        // Kept as the choice a later failed or cancelled pick restores: uploadFromCamera has
        // already replaced mPendingFileUri by the camera's file when the result arrives.
        mOldPendingFileUri = pendingFileUri;
        mPendingFileUri = pendingFileUri;
        // The activity keeps a file path resolved through AndroidUtils, not the Uri itself.
        mActivity.setImagePath(AndroidUtils.getPath(mActivity, mPendingFileUri));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mPendingFileUri is passed so the camera's file, set by uploadFromCamera, is available
        // when the result is resolved.
        AndroidUtils.requestFileActivityResult(requestCode, resultCode, data, mPendingFileUri,
                new AndroidUtils.OnRequestFileActivityResultListener() {
                    @Override
                    public void onSuccess(Uri uri) {
                        setPendingFileUri(uri);
                        setProfilePicture(uri);
                    }

                    @Override
                    public void onFailed() {
                        mPendingFileUri = mOldPendingFileUri;
                    }
                });
    }

    @Click(R.id.register_upload_skip_button)
    @UiThread
    void nextFragment() {
        // Skipping advances without touching the pending picture or the activity's image path.
        mActivity.goToNext();
    }

}
