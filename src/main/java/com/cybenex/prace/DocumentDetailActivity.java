/*
 * Shows one shared document full screen. It fetches the media record by hash, displays either the
 * image or an icon for the file type, and lists the contacts it is shared with beside a pager of
 * per-contact comment threads. afterView builds the adapters and the touch and orientation
 * listeners before calling loadMedia. loadMedia fetches on a background thread and then posts
 * loadContacts before showMedia, so list and pager positions match the sharings. Tapping an image
 * hides the controls and switches it to matrix mode, where drag, pinch and device rotation all
 * edit one current matrix against a saved base matrix.
 */
package com.cybenex.prace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.cybenex.prace.adapter.ContactAdapter;
import com.cybenex.prace.adapter.SharingAdapter;
import com.cybenex.prace.adapter.SmallContactAdapter;
import com.cybenex.prace.anim.FadeAnimation;
import com.cybenex.prace.anim.MatrixAnimation;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.api.Response;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.model.CommentInfo;
import com.cybenex.prace.model.CommentPostRequest;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.model.ForwardRequest;
import com.cybenex.prace.model.Media;
import com.cybenex.prace.model.Sharing;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.MimeUtils;
import com.cybenex.prace.utils.MimeUtils.MediaType;
import com.jalnovia.showcaseview.ShowcaseManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.AdapterView.OnItemClickListener;
import it.sephiroth.android.library.widget.HListView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.documentdetail_activity)
public class DocumentDetailActivity extends FragmentActivity {

    /**
     * Which of the four sensor bands the image was last rotated for, so a rotation is applied only
     * when the band changes.
     */
    private enum Orientation {
        DEG0,
        DEG90,
        DEG180,
        DEG270
    }

    /**
     * State of the touch gesture on the image between events: one finger drags, two fingers
     * farther apart than 10 px zoom.
     */
    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    private static final String TAG = DocumentDetailActivity.class.getName();

    /**
     * Intent extra keys read into mediaHash and cybenexId by the annotation-generated activity.
     */
    public static final String MEDIAHASH = "com.cybenex.prace.DocumentDetailActivity.Media";
    public static final String CYBENEXID = "com.cybenex.prace.DocumentDetailActivity.CybenexId";

    @Bean
    protected RestClientWrapper mRestClient;

    @Bean
    protected LoginTokenService mLoginTokenService;

    @Extra(MEDIAHASH)
    String mediaHash;

    @Extra(CYBENEXID)
    String cybenexId;

    @ViewById(R.id.docdetails_progress)
    ProgressBar mProgressBar;

    @ViewById(R.id.docdetails_content_imageview)
    ImageView mContentImageView;

    @ViewById(R.id.docdetails_chat_viewpager)
    ViewPager mChatViewPager;

    @ViewById(R.id.docdetails_contacts_hlistview)
    HListView mContactsListView;

    @ViewById(R.id.docdetails_contacts_gridview)
    GridView mContactsGridView;

    @ViewById(R.id.docdetails_share_button)
    ImageButton mShareButton;

    @ViewById(R.id.docdetails_allcontact_button)
    ImageButton mAllContactsButton;

    @ViewById(R.id.docdetails_sendcomment_button)
    Button mSendCommentButton;

    @ViewById(R.id.docdetails_sendcomment_edittext)
    EditText mSendCommentEditText;

    @ViewById(R.id.docdetails_sendcomment_layout)
    LinearLayout mSendCommentLayout;

    @ViewById(R.id.docdetails_name_textview)
    TextView mNameTextView;

    /**
     * Contacts the media is shared with, in the same order as its sharings, so an index here is
     * also a pager page and a list item.
     */
    private Contacts mContacts = new Contacts();
    /**
     * Starts as all known contacts and loses those already shared with, so the share dialog offers
     * only contacts without the document.
     */
    private Contacts mOtherContacts = new Contacts();

    private Media mMedia;

    private SmallContactAdapter mContactAdapter;
    private SharingAdapter mSharingAdapter;

    private Point mScreenSize = new Point();

    private FadeAnimation mFadeAnimation;
    private OrientationEventListener mOrientationEventListener;

    /**
     * Set only when showMedia takes the image path; a tap then toggles full-screen view instead of
     * opening an external viewer.
     */
    private boolean mIsImage = false;

    /**
     * Remembered across reloads so loadContacts can select the same contact again after the list
     * is rebuilt.
     */
    private String mSelectedContactId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades in over the previous screen, which stays put; finish plays the reverse.
        overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
    }

    @Override
    public void finish() {
        super.finish();
    	overridePendingTransition(R.anim.stay, android.R.anim.fade_out);
    }

    @AfterViews
    protected void afterView() {
        CybenexManager.getInstance().changeBackground(this);
        new ShowcaseManager(this).showcaseDocDetailsActivity();

        // Without a media hash there is nothing to load, so the screen closes before any view or
        // listener is set up.
        if (mediaHash == null) {
            finish();
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            // Display.getSize exists from Honeycomb on; older releases read width and height
            // separately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                display.getSize(mScreenSize);
            } else {
                mScreenSize.set(display.getWidth(), display.getHeight());
            }

            mContactAdapter = new SmallContactAdapter(this);
            mContactsListView.setAdapter(mContactAdapter);
            mContactsListView.setOnItemClickListener(new OnHListViewClickListener());

            // The strip and the grid share one adapter, so a selection set on it shows in both.
            mContactsGridView.setAdapter(mContactAdapter);
            mContactsGridView.setOnItemClickListener(new OnGridViewClickListener());

            mSharingAdapter = new SharingAdapter(this, getSupportFragmentManager());
            mChatViewPager.setAdapter(mSharingAdapter);
            mChatViewPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the contact strip and the selected id in step when the user swipes
                    // between comment pages.
                    mContactsListView.smoothScrollToPosition(position);
                    mContactAdapter.setSelection(position);
                    mSelectedContactId = mContacts.get(position).getCybenexId();
                }

            });

            LayoutParams params = (LayoutParams) mChatViewPager.getLayoutParams();
            if(params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            // The comment pager takes a third of the screen height, for example 640 px on a 1920
            // px tall screen.
            params.height = mScreenSize.y / 3;
            mChatViewPager.setLayoutParams(params);

            // Copied so that removing the shared contacts later does not touch the manager's own
            // list.
            mOtherContacts = new Contacts(CybenexManager.getInstance().getContacts());
            mFadeAnimation = new FadeAnimation(mContactsListView, mShareButton, mNameTextView, mChatViewPager, mSendCommentLayout);
            mMatrixAnimation = new MatrixAnimation(mContentImageView);

            mContentImageView.setOnTouchListener(new View.OnTouchListener() {

                private PointF startPoint = new PointF();
                private PointF midPoint = new PointF();

                private Matrix savedMatrix = new Matrix();

                private float oldDist = 1f;
                private float currentPostScale = 1f;

                private Mode mode = Mode.NONE;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    // Gestures act only while the controls are hidden, that is in full-screen
                    // matrix mode; otherwise the event is left to the click handler.
                    if(mFadeAnimation.isHidden()) {

                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Each gesture starts from a snapshot of the matrix, and every move
                            // rebuilds from it, so offsets never compound between events.
                            savedMatrix.set(mCurrentMatrix);
                            startPoint.set(event.getX(), event.getY());
                            mode = Mode.DRAG;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            oldDist = spacing(event);
                            // Fingers closer than 10 px give an unstable ratio, so zoom starts
                            // only above that spacing.
                            if (oldDist > 10f) {
                                savedMatrix.set(mCurrentMatrix);
                                midPoint(midPoint, event);
                                mode = Mode.ZOOM;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            mode = Mode.NONE;
                            // The remembered step scale is reset so the next pinch cannot reuse a
                            // ratio from the last one.
                            currentPostScale = 1f;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mode == Mode.DRAG) {
                                mCurrentMatrix.set(savedMatrix);
                                mCurrentMatrix.postTranslate(
                                        event.getX() - startPoint.x,
                                        event.getY() - startPoint.y);
                            } else if (mode == Mode.ZOOM) {
                                float newDist = spacing(event);
                                if (newDist > 10f) {
                                    mCurrentMatrix.set(savedMatrix);
                                    // The ratio of the current to the starting finger spacing,
                                    // applied to the saved matrix. For example, 300 px over 200 px
                                    // gives 1.5.
                                    float scale = (newDist / oldDist);
                                    mContentImageView.getImageMatrix().getValues(mMatrixArray);
                                    // At the scale limits a ratio pushing further out is replaced
                                    // by the last ratio used. For example, with mMinScale 0.5, a
                                    // displayed scale of 0.5 and a new ratio of 0.8, the last
                                    // ratio is kept, so the image stops shrinking.
                                    if((scale < 1f && mMatrixArray[Matrix.MSCALE_X] <= mMinScale)
                                            || (scale > 1f && mMatrixArray[Matrix.MSCALE_X] >= mMaxScale)) {
                                        scale = currentPostScale;
                                    }
                                    currentPostScale = scale;
                                    // Zoom is centred on the midpoint the two fingers had when the
                                    // pinch began.
                                    mCurrentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                }
                            }
                            break;
                        }
                        Log.d(TAG, "set Matrix : " + mCurrentMatrix);
                        mContentImageView.setImageMatrix(mCurrentMatrix);
                        handled = true;
                    }

                    return handled;
                }

                private float spacing(MotionEvent event) {
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    return FloatMath.sqrt(x * x + y * y);
                }

                private void midPoint(PointF point, MotionEvent event) {
                    float x = event.getX(0) + event.getX(1);
                    float y = event.getY(0) + event.getY(1);
                    point.set(x / 2, y / 2);
                }

            });

            mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {

                private Orientation currentOrientation = Orientation.DEG0;

                @Override
                public void onOrientationChanged(int orientation) {
                    Log.d(TAG, "new Orientation : " + orientation);
                    // Bands of plus or minus 10 degrees around each right angle; readings between
                    // bands leave the image as it is. The image turns against the device, so a
                    // reading of 90 rotates it by 270.
                    if(currentOrientation != Orientation.DEG0 && orientation != ORIENTATION_UNKNOWN
                            && (orientation >= 350 || orientation < 10)) {
                        rotateTo(0);
                        currentOrientation = Orientation.DEG0;
                    } else if(currentOrientation != Orientation.DEG90
                            && (orientation >= 80 && orientation < 100)) {
                        rotateTo(270);
                        currentOrientation = Orientation.DEG90;
                    } else if(currentOrientation != Orientation.DEG180
                            && (orientation >= 170 && orientation < 190)) {
                        rotateTo(180);
                        currentOrientation = Orientation.DEG180;
                    } else if(currentOrientation != Orientation.DEG270
                            && (orientation >= 260 && orientation < 280)) {
                        rotateTo(90);
                        currentOrientation = Orientation.DEG270;
                    }
                }

                private void rotateTo(int rotation) {
                    // Rotation always starts from the base matrix, so turns do not add up, and any
                    // drag or zoom in progress is dropped.
                    mCurrentMatrix.set(mBaseImageMatrix);
                    mCurrentMatrix.postRotate(rotation, mContentImageView.getWidth() / 2, mContentImageView.getHeight() / 2);
                    mContentImageView.setImageMatrix(mCurrentMatrix);
                }
            };

            // Called last, so the listeners and adapters that loadContacts and showMedia use
            // already exist.
            loadMedia();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is not created when the activity finishes early without a media hash
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        super.onDestroy();
    }

    @Background
    protected void loadMedia() {
        // This runs off the main thread. loadContacts and showMedia are posted to the UI thread in
        // that order. On an error response neither runs: with no media shown yet, the screen closes.
        Response response = mRestClient.media(mLoginTokenService.get(), mediaHash);
        if (!response.hasErrors()) {
            // Replaced on every successful reload, including the one after a forward.
            mMedia = response.getDataAs(Media.class);
            loadContacts();
            showMedia();
        } else {
            Log.e(TAG, "response error : " + response.toString());
            if (mMedia == null) {
                finish();
            }
        }
    }

    @UiThread
    protected void loadContacts() {
        // Rebuilt from the sharings in their order, which is the order the pager pages follow.
        mContacts.clear();
        for(Sharing sharing : mMedia.getSharings()) {
            mContacts.add(CybenexManager.getInstance().getContact(sharing.getCybenexId()));
        }
        // With no sharings there is no comment thread to write to, so the comment controls and the
        // grid button are hidden.
        if(mContacts.isEmpty()) {
            mAllContactsButton.setVisibility(View.GONE);
            mSendCommentEditText.setVisibility(View.GONE);
            mSendCommentButton.setVisibility(View.GONE);
        } else {
            // Contacts that already have the document drop out of the share dialog's choices.
            mOtherContacts.removeAll(mContacts);
            mContactAdapter.setContacts(mContacts);
            int position = 0;
            // After a reload, look up the previously selected contact by id; if it is not found,
            // the first contact is selected.
            if(this.mSelectedContactId != null) {
                for(Contact contact : mContacts) {
                    if (mSelectedContactId.equals(contact.getCybenexId())) {
                        position = mContacts.indexOf(contact);
                        break;
                    }
                }
            }
            // Going through the strip's click listener also moves the pager and sets the comment
            // controls for that contact.
            mContactsListView.performItemClick(null, position, 0);
            // Posted so it runs after the strip has been laid out with its new items.
            mContactsListView.post(new Runnable() {
                @Override
                public void run() {
                    int lastVisiblePosition = mContactsListView.getLastVisiblePosition();
                    // If the last item is laid out and ends within the strip's width, every
                    // contact fits and the expand button is not needed. Otherwise it is shown and
                    // joins the views hidden by the fade.
                    if (mContactsListView.getChildAt(lastVisiblePosition) != null
                            && lastVisiblePosition == mContactsListView.getCount()-1
                            && mContactsListView.getChildAt(lastVisiblePosition).getRight() <= mContactsListView.getWidth()) {
                        mAllContactsButton.setVisibility(View.GONE);
                    } else {
                        mAllContactsButton.setVisibility(View.VISIBLE);
                        mFadeAnimation.addView(mAllContactsButton);
                    }
                }
            });
        }
    }

    @Click(R.id.docdetails_allcontact_button)
    public void onAllContactButtonClick() {
        // Toggles the full contact grid over the strip.
        mContactsGridView.setVisibility(mContactsGridView.getVisibility() == View.GONE? View.VISIBLE : View.GONE);
    }

    @UiThread
    protected void showMedia() {
        mSharingAdapter.set(mMedia.getSharings());
        String finalUrl = null;
        Point expContentSize = new Point();
        // The content view always spans the screen width; only its height depends on the media.
        expContentSize.x = mScreenSize.x;

        int res = R.drawable.mimetype_default;

        MediaType mediaType = MimeUtils.getMediaType(mMedia.getFileName());
        if(mediaType != null) {
            res = mediaType.resourceId;
        }
        
        // The image path needs both the content type and the file-name type to say image, and
        // non-negative dimensions; anything else shows the type icon.
        if (mMedia != null
                && MimeUtils.isImage(mMedia.getContentType())
                && mediaType != null
                && mediaType.equals(MediaType.image)
                && mMedia.getWidth() >= 0
                && mMedia.getHeight() >= 0) {

            // The small rendition is used only when it is already wider than the screen; otherwise
            // the medium one is the final target. For example, on a 1080 px wide screen with a 640
            // px small rendition, the medium one is used.
            if(mMedia.getWidthSmall() > mScreenSize.x) {
                finalUrl = mMedia.getUrlSmall();
            } else if(mMedia.getWidthMedium() > mScreenSize.x) {
                finalUrl = mMedia.getUrlMedium();
            } else {
                finalUrl = mMedia.getUrlMedium();
            }
            if(mMedia.getWidth() > 0) {
                // Height keeps the image's aspect ratio at screen width. For example, 1080 × 1500
                // / 2000 gives 810 for a 2000 × 1500 image. A zero width falls back to the full
                // screen height.
                expContentSize.y = expContentSize.x * mMedia.getHeight() / mMedia.getWidth();
            } else {
                expContentSize.y = mScreenSize.y;
            }
            mIsImage = true;
        } else {
            // Nothing will be downloaded here, so the progress bar is removed at once and the icon
            // area is half as tall as it is wide.
            progressAnimation(false);
            expContentSize.y = expContentSize.x / 2;
        }

        LayoutParams params = (LayoutParams) mContentImageView.getLayoutParams();
        if(params == null) {
            params = new LayoutParams(expContentSize.x, expContentSize.y);
        } else {
            params.width = expContentSize.x;
            params.height = expContentSize.y;
        }
        int heightPadding = AndroidUtils.dpToPx(this, 64);
        // Content shorter than the screen minus two 64 dp bands is inset by 64 dp top and bottom;
        // fade later folds this top margin into the matrix.
        if(expContentSize.y < mScreenSize.y - 2*heightPadding) {
            params.setMargins(0, heightPadding, 0, heightPadding);
        }
        mContentImageView.setLayoutParams(params);

        if(finalUrl != null && mMedia != null && mMedia.getWidth() >= 0 && mMedia.getHeight() >= 0) {
            // Loads the renditions in order small, medium, full, each shown over the one before,
            // stopping at finalUrl.
            loadProgressiveMedia(finalUrl, mMedia.getUrlSmall(), mMedia.getUrlMedium(), mMedia.getUrl());
        } else {
            mContentImageView.setImageResource(res);
        }

        mNameTextView.setText(mMedia.getFileName());

        notifySharingAdapter();
    }

    private void loadProgressiveMedia(final String finalUrl,
            final String... nextUrls) {
        Callback callback = new Callback() {

            @Override
            public void onSuccess() {
                mContentImageView.post(new Runnable() {

                    @Override
                    public void run() {
                        // Loading stops when this was the last URL or the first URL equals
                        // finalUrl by reference; otherwise the first URL is dropped and the next
                        // one loads.
                        if (nextUrls.length == 1 || nextUrls[0] == finalUrl) {
                            progressAnimation(false);
                            return;
                        }

                        switch (nextUrls.length) {
                        case 2:
                            loadProgressiveMedia(finalUrl, nextUrls[1]);
                            break;
                        case 3:
                            loadProgressiveMedia(finalUrl, nextUrls[1],
                                    nextUrls[2]);
                            break;
                        default:
                            break;
                        }
                    }
                });
            }

            @Override
            public void onError() {
                // A failure on the last URL or on finalUrl shows a centred broken-image icon. A
                // failure earlier in the chain skips to the next rendition.
                if (nextUrls.length == 1 || nextUrls[0] == finalUrl) {
                    mContentImageView.post(new Runnable() {

                        @Override
                        public void run() {
                            progressAnimation(false);
                        }
                    });
                    mContentImageView.setScaleType(ScaleType.CENTER);
                    mContentImageView.setImageResource(R.drawable.ic_gallery_broken_48);
                    return;
                }

                switch (nextUrls.length) {
                case 2:
                    loadProgressiveMedia(finalUrl, nextUrls[1]);
                    break;
                case 3:
                    loadProgressiveMedia(finalUrl, nextUrls[1], nextUrls[2]);
                    break;
                default:
                    break;
                }
            }
        };

        // The current drawable is kept as placeholder, so a sharper rendition replaces the
        // previous one without a blank frame.
        Picasso.with(this).load(nextUrls[0])
                .placeholder(mContentImageView.getDrawable())
                .into(mContentImageView, callback);
    }

    @Click(R.id.docdetails_share_button)
    protected void onClickOnShare() {
        // The dialog lists only contacts the document is not yet shared with; the click index is
        // an index into mOtherContacts.
        ContactAdapter allContactsAdapter = new ContactAdapter(this, mOtherContacts);
        if(!allContactsAdapter.isEmpty()) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setIcon(R.drawable.ic_launcher);
            builderSingle.setTitle(R.string.docdetails_selectcontact);
            builderSingle.setNegativeButton(R.string.docdetails_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builderSingle.setAdapter(allContactsAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Crouton.showText(DocumentDetailActivity.this, getString(R.string.docdetails_sharingdocumentwith, mOtherContacts.get(which).getFullName()), Style.INFO);
                    forwardMedia(mOtherContacts.get(which));
                }
            });
            builderSingle.show();
        } else {
            Crouton.showText(this, getString(R.string.docdetails_emptycontactlist), Style.ALERT);
        }
    }

    @Background
    protected void forwardMedia(Contact contact) {
        // One media hash and a set with one recipient id form the forward request.
        Set<String> ids = new HashSet<String>();
        ids.add(contact.getCybenexId());
        ForwardRequest forward = new ForwardRequest();
        forward.setHash(mMedia.getHash());
        forward.setCybenexIds(ids);
        Response response = mRestClient.forwardMedia(mLoginTokenService.get(), forward);
        if (!response.hasErrors()) {
            confirmForward(contact);
            // The media is reloaded so the new sharing gains a contact and a comment page.
            loadMedia();
        } else {
            Log.e(TAG, "response error : " + response.toString());
        }
    }

    @UiThread
    protected void confirmForward(Contact contact) {
        Crouton.showText(this, getString(R.string.docdetails_docsharedwith, contact.getFullName()), Style.CONFIRM);
        // The comment controls are made visible again, as loadContacts hides them when there were
        // no sharings.
        mSendCommentEditText.setVisibility(View.VISIBLE);
        mSendCommentButton.setVisibility(View.VISIBLE);
    }

    @Click(R.id.docdetails_sendcomment_button)
    protected void onSendCommentClick() {
        // Blank or whitespace-only input is not sent.
        String text = mSendCommentEditText.getText().toString().trim();
        if (text.length() != 0) {
            sendComment(text);
            mSendCommentEditText.setText("");
        }
    }

    @Background
    protected void sendComment(String text) {
        // The thread is the sharing at the pager's current page, which matches the same index in
        // mContacts.
        List<CommentInfo> comments = mMedia.getSharings().get(mChatViewPager.getCurrentItem()).getComments();

        CommentInfo pendingComment = new CommentInfo();
        pendingComment.setCybenexId(CybenexManager.getInstance().getUserInfo().getCybenexId());
        pendingComment.setContent(text);
        // The comment is appended and shown before posting. A refused post takes it back out.
        comments.add(pendingComment);

        notifySharingAdapter();

        AndroidUtils.hideKeyboard(this);

        CommentPostRequest request = new CommentPostRequest();
        request.setContent(text);
        // If the media hash has a dash, the part after the first dash is the file hash. For
        // example, "a-b" gives "b"; otherwise the media's own hash is used.
        request.setFileHash(this.mediaHash.split("-").length > 1 ?
                this.mediaHash.split("-")[1] : mMedia.getHash());
        // The space hash comes from the contact of the page being viewed.
        request.setSpaceHash(this.mContacts.get(mChatViewPager.getCurrentItem()).getHash());
        
        Log.i(TAG, "send request : " + request.toString());
        Response response = mRestClient.postComment(mLoginTokenService.get(), request);
        if (response.hasErrors()) {
            Log.e(TAG, "response error : " + response.toString());
            comments.remove(pendingComment);
            notifySharingAdapter();
            showError(response.getErrorLabel());
        }
    }

    @UiThread
    protected void showError(String label) {
        // The server's error label is appended to the login error text.
        Crouton.showText(this, getString(R.string.login_error) + label, Style.ALERT);
    }

    @UiThread
    protected void notifySharingAdapter() {
        mSharingAdapter.notifyDataSetChanged();
    }

    @Click(R.id.docdetails_content_imageview)
    protected void onImageClick() {
        // Taps are ignored while the progress bar is visible.
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            if (mIsImage) {
                fade();
            } else {
                // Non-images are opened by an app for their content type, falling back to a plain
                // view of the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(mMedia.getUrl()), mMedia.getContentType());
                if (getPackageManager().queryIntentActivities(intent, 0)
                        .size() > 0) {
                    startActivity(intent);
                } else {
                    // If no app can handle mimetype, use browser instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mMedia.getUrl())));
                }
            }
        }
    }

    public void fade() {
        // Orientation tracking runs only in full-screen mode: it is enabled before the controls
        // hide and disabled before they return.
        if(mFadeAnimation.isHidden()){
            mOrientationEventListener.disable();
        } else {
            mOrientationEventListener.enable();
        }
        mFadeAnimation.anim();
        // The first switch to matrix mode captures the fitted matrix as the base, the zoom floor,
        // and a ceiling of four times that.
        if(mContentImageView.getScaleType() != ScaleType.MATRIX) {
            mCurrentMatrix.set(mContentImageView.getImageMatrix());
            mCurrentMatrix.getValues(mMatrixArray);
            mMinScale = mMatrixArray[Matrix.MSCALE_X];
            mMaxScale = mMinScale * 4f;
            LayoutParams params = (LayoutParams) mContentImageView.getLayoutParams();
            // The view loses its top margin as it grows to fill the parent, so the margin is added
            // to the vertical translation to keep the image where it was. For example, with a 160
            // px margin, MTRANS_Y grows by 160.
            if(params.topMargin > 0) {
                mMatrixArray[Matrix.MTRANS_Y] += params.topMargin;
                mCurrentMatrix.setValues(mMatrixArray);
            }
            mBaseImageMatrix.setValues(mMatrixArray);

            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            params.setMargins(0, 0, 0, 0);
            mContentImageView.setLayoutParams(params);

            mContentImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mContentImageView.setImageMatrix(mCurrentMatrix);
        }
    }

    public void resetMatrix() {
        // The animation starts from a copy of the displayed matrix, so the view's own matrix
        // object is not shared with the animation.
        Matrix startMatrix = new Matrix();
        startMatrix.set(mContentImageView.getImageMatrix());
        mMatrixAnimation.anim(startMatrix, mBaseImageMatrix);
    }

    @Override
    public void onBackPressed() {
        // In full-screen mode, Back returns to the normal layout and animates the image back to
        // its base matrix instead of closing.
        if(mFadeAnimation.isHidden()) {
            fade();
            resetMatrix();
            // Set at once so the next gesture starts from the base, not from the state before the
            // animation.
            mCurrentMatrix.set(mBaseImageMatrix);
        } else {
            super.onBackPressed();
        }
    }

    @UiThread
    protected void progressAnimation(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Base is the fitted matrix captured on first entry to matrix mode; current is the one the
     * gestures and rotation edit and then apply.
     */
    private Matrix mBaseImageMatrix = new Matrix();
    private Matrix mCurrentMatrix = new Matrix();
    private MatrixAnimation mMatrixAnimation;
    /**
     * Scratch array for reading the nine matrix values; the min and max scale bound pinch zoom.
     */
    private float[] mMatrixArray = new float[9];
    private float mMinScale;
    private float mMaxScale;

    private class OnHListViewClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Selecting from the strip closes the grid and syncs the pager and the selected id.
            mContactsGridView.setVisibility(View.GONE);
            mContactsListView.smoothScrollToPosition(position);
            mContactAdapter.setSelection(position);
            mChatViewPager.setCurrentItem(position);
            mSelectedContactId = mContacts.get(position).getCybenexId();
            // A contact without an id cannot be commented to, so the comment controls are hidden,
            // and shown again for one with an id.
            if (mSelectedContactId == null) {
                mAllContactsButton.setVisibility(View.GONE);
                mSendCommentEditText.setVisibility(View.GONE);
                mSendCommentButton.setVisibility(View.GONE);
            } else {
                mSendCommentEditText.setVisibility(View.VISIBLE);
                mSendCommentButton.setVisibility(View.VISIBLE);
            }
        }

    }

    private class OnGridViewClickListener implements
            android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(
                android.widget.AdapterView<?> adapterView, View view,
                int position, long id) {
            mContactsGridView.setVisibility(View.GONE);
            // The grid forwards to the strip's click handling, so both paths select a contact in
            // the same way.
            mContactsListView.performItemClick(null, position, 0);
            mSelectedContactId = mContacts.get(position).getCybenexId();
        }

    }
}
