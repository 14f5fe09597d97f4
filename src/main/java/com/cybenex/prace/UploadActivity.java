/*
 * Uploads one file passed in by Uri, then shares the URL the server returns with chosen contacts
 * and with typed or picked e-mail addresses. After views are bound, the file is resolved and
 * previewed, a background upload starts, and the contact autocomplete and mail list are wired up.
 * The single action button is driven by a three-value state. In UPLOADING a tap aborts the request
 * and closes the activity. Once upload stores the URL and sets UPLOADED, a tap moves to SHARING,
 * builds a share request and submits it, and an error puts the state back to UPLOADED. Background
 * methods touch views only through the UI-thread helpers.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybenex.prace.adapter.ContactAdapter;
import com.cybenex.prace.adapter.SmallContactAdapter;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.api.Response;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.model.SpaceRequest;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.FileBodyCounter;
import com.cybenex.prace.utils.MimeUtils;
import com.cybenex.rtcclient.WebrtcClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.net.URLConnection;
import java.util.HashSet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;

@EActivity(R.layout.upload_activity)
public class UploadActivity extends Activity {

    /**
     * Intent extra keys: PENDING_FILE carries the Uri to upload, SELECTED_CONTACT an optional
     * contact preselected for sharing.
     */
    public static final String PENDING_FILE = "com.cybenex.prace.UploadActivity.PendingFileUri";
    public static final String SELECTED_CONTACT = "com.cybenex.prace.UploadActivity.SelectedContact";

    /**
     * Request code that onActivityResult matches to the system contact picker.
     */
    private static final int PICK_CONTACT = 1234;
    private static final String TAG = UploadActivity.class.getName();

    /**
     * Created lazily by getClient, only when a selected contact needs the link as a chat message.
     */
    private WebrtcClient			mClient;

    @Extra(PENDING_FILE)
    protected Uri mPendingFileUri;
    @Extra(SELECTED_CONTACT)
    protected Contact mInitialSelectedContact;
    @ViewById(R.id.upload_filename_textview)
    protected TextView mFileNameTextView;
    @ViewById(R.id.upload_info_textview)
    protected TextView mInfoTextView;
    @ViewById(R.id.upload_content_imageview)
    protected ImageView mUploadImageView;
    @ViewById(R.id.upload_sharewith_autocompletetextview)
    protected AutoCompleteTextView mSelectContactTextView;
    @ViewById(R.id.upload_contacts_hlistview)
    protected HListView mSelectedContactsHListView;
    @ViewById(R.id.upload_progress_progressbar)
    protected ProgressBar mProgressBar;
    @ViewById(R.id.upload_action_button)
    protected Button mActionButton;
    @ViewById(R.id.upload_add_contact)
    protected ImageButton mAddContact;
    @ViewById(R.id.upload_description_editext)
    protected EditText mDescriptionEditText;
    @ViewById(R.id.upload_selected_mail)
    protected TextView mUploadSelectedMail;
    @ViewById(R.id.clear_mail_button)
    protected Button    clearButton;
    @Bean
    protected LoginTokenService mLoginTokenService;

    @Bean
    protected RestClientWrapper mRestClient;

    /**
     * Together the two lists split the address book: a contact chosen in the autocomplete moves
     * from mOtherContacts to mSelectedContacts.
     */
    private Contacts mSelectedContacts = new Contacts();
    private Contacts mOtherContacts = new Contacts();
    private SmallContactAdapter mSelectedContactAdapter;
    private ContactAdapter mOtherContactAdapter;

    /**
     * Set by upload from the server response; sharing is skipped while it is null or empty.
     */
    private String mUploadedFileUrl;
    /**
     * The upload's request, aborted when the user cancels.
     */
    private volatile HttpPost mUploadRequest;

    /**
     * Filled in afterView before the upload starts; fitImageSize treats a zero dimension as
     * unknown and falls back to the icon layout.
     */
    private Point mScreenSize  = new Point();
    /**
     * True only when both the content check and the file name's media type say image; it chooses
     * the branch in fitImageSize.
     */
    private boolean mIsImage = false;

    private enum State {
        UPLOADING,
        UPLOADED,
        SHARING,
    }

    /**
     * Written by upload and submit on background threads; it starts in UPLOADING, so a tap before
     * the upload finishes cancels.
     */
    private State mState = State.UPLOADING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((CybenexManager) getApplication()).
                getTracker(CybenexManager.TrackerName.APP_TRACKER);

        // Fades in over the previous screen; finish reverses this with a fade-out.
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
        // Without a Uri there is nothing to upload, so the activity closes at once.
        if(mPendingFileUri == null) {
            finish();
        } else {
            String filePath = AndroidUtils.getPath(this, mPendingFileUri);
            String fileName = AndroidUtils.getFilename(this, mPendingFileUri);
            // A null path means the Uri did not resolve to a readable file.
            if(filePath == null) {
                // File not found, abort
                Log.e(TAG, "Error while retrieving file...");
                finish();
            } else { // file found
                Display display = getWindowManager().getDefaultDisplay();
                // Display.getSize exists only from Honeycomb; older releases use the width and
                // height getters.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    display.getSize(mScreenSize);
                } else {
                    mScreenSize.set(display.getWidth(), display.getHeight());
                }
                mFileNameTextView.setText(fileName);

                MimeUtils.MediaType mediaType = MimeUtils.getMediaType(fileName);

                int res;
                // Unknown file types get the default mimetype icon, which is also the placeholder
                // while an image preview loads.
                if(mediaType == null) {
                    res = R.drawable.mimetype_default;
                } else {
                    res = mediaType.resourceId;
                }

                // The image itself is previewed only when both the content and the extension say
                // image; anything else shows its type icon.
                if(MimeUtils.isImage(this, mPendingFileUri) &&
                        mediaType != null &&
                        mediaType.equals(MimeUtils.MediaType.image)) {
                    mIsImage = true;
                    Picasso.with(this)
                            .load(mPendingFileUri)
                            .placeholder(res)
                            .into(mUploadImageView);
                } else {
                    // load icon
                    Picasso.with(this)
                            .load(res)
                            .into(mUploadImageView);
                }
                // start upload
                upload();

                mSelectContactTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                        // Only key events for Enter are handled; editor actions that arrive with a
                        // null event fall through.
                        if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                            if(isEmailValid(mSelectContactTextView.getText().toString().trim())) {
                                mUploadSelectedMail.setText(mUploadSelectedMail.getText().toString() + mSelectContactTextView.getText().toString() + " ");

                                mSelectContactTextView.setText("");
                                clearButton.setVisibility(View.VISIBLE);
                            } else {
                                mSelectContactTextView.setText("");
                                Crouton.showText(UploadActivity.this, R.string.upload_wrongmail, Style.ALERT);
                            }
                            InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            in.hideSoftInputFromWindow(mSelectContactTextView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        }
                        // Returning false leaves the action unconsumed, so default handling still
                        // runs.
                        return false;
                    }
                });


                // contacts adapters
                mOtherContacts = new Contacts(CybenexManager.getInstance().setActivity(this).getContacts());


                // An initial contact replaces any selection and is then removed from the
                // suggestions below, so it cannot be chosen twice.
                if (mInitialSelectedContact != null) {
                    mSelectedContacts.clear();
                    mSelectedContacts.add(mInitialSelectedContact);
                }
                // Removal relies on Contact equality between the address book entries and the
                // selected ones.
                mOtherContacts.removeAll(mSelectedContacts);

                mSelectedContactAdapter = new SmallContactAdapter(this, mSelectedContacts);

                mOtherContactAdapter = new ContactAdapter(this, mOtherContacts);

                mSelectContactTextView.setAdapter(mOtherContactAdapter);
                mSelectedContactsHListView.setAdapter(mSelectedContactAdapter);
                mSelectContactTextView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                mSelectContactTextView.setText("");
                                AndroidUtils.hideKeyboard(UploadActivity.this);
                                // The chosen contact moves from the suggestions to the selected
                                // strip, and both adapters are refreshed so each view reflects the
                                // move.
                                Contact selectedContact = (Contact) mOtherContactAdapter
                                        .getItem(position);
                                mOtherContacts.remove(selectedContact);
                                mSelectedContacts.add(selectedContact);
                                mOtherContactAdapter.notifyDataSetChanged();
                                mSelectedContactAdapter.notifyDataSetChanged();
                            }
                        });
            }
        }
    }



    /**
     * The whole string must match Android's built-in e-mail pattern; an empty string fails.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Background(serial = "submit")
    @Click(R.id.upload_action_button)
    void submit() {
        // Taps run one after the other, so a second tap sees the state the first one set.

        if(mState == State.UPLOADING) {
            // cancel
            if (mUploadRequest != null) {
                // Aborting makes execute in upload throw; its catch turns that into an error
                // response, and upload then calls finish as well.
                mUploadRequest.abort();
            }
            finish();
        } else if (mState == State.UPLOADED) {
            // With no URL yet, a tap in this state does nothing.
            if(!TextUtils.isEmpty(mUploadedFileUrl)) {
                // get information and share file
                mState = State.SHARING;
                // Setting SHARING and disabling the button before the network work keeps any
                // further taps inert.
                enableActionButton(false);
                setTextInfoTextView(R.string.upload_sharing);
                SpaceRequest spaceRequest = new SpaceRequest();
                fillRequest(spaceRequest);

                for (int i = 0; i < mSelectedContacts.size(); i++) {

                    // Contacts whose Jabber id contains "facebook", "google" or "anonymous" also
                    // get the link as a chat message. Any Cybenex id they have still goes into the
                    // request.
                    if ((mSelectedContacts.get(i).getJabberId().contains("facebook")) ||
                        (mSelectedContacts.get(i).getJabberId().contains("google")) ||
                        (mSelectedContacts.get(i).getJabberId().contains("anonymous"))) {
                        // getClient initialises the chat client on first use; the message is the
                        // shared-link text directly followed by the URL.
                        getClient().sendChatMessage( mSelectedContacts.get(i).getJabberId(), getString(R.string.upload_link_shared) + mUploadedFileUrl );
                    }
                }

                if (spaceRequest.getCybenexIds() != null) {

                // Runs synchronously on the serial background thread, using the current login
                // token.
                Response response = mRestClient.submitSpace(mLoginTokenService.get(), spaceRequest);

                    // On an error the mail list is cleared, the button re-enabled and the state
                    // set back to UPLOADED, so the user can try sharing again.
                    if(response.hasErrors()) {
                        Log.e(TAG, response.getErrorLabel());
                        clearMail();
                        setTextInfoTextView(R.string.upload_error);
                        enableActionButton(true);
                        mState = State.UPLOADED;
                        return;
                    }
                }
                CybenexManager.getInstance().sendDataEvents("File shared",null,null, null, null);
                CybenexManager.getInstance().sendFacebookEvents(this, "Share", null);
                // Passing 0 clears the info text before the confirmation appears.
                setTextInfoTextView(0);
                toastAndStop(getString(R.string.upload_fileshared));
            }
        } else if (mState == State.SHARING) {
            // do nothing...
        }
    }

    @Click(R.id.clear_mail_button)
    @UiThread
    protected void clearMail() {
        // Also reached from submit's error path on a background thread; @UiThread moves the call
        // to the UI thread.
        mUploadSelectedMail.setText("");
        clearButton.setVisibility(View.GONE);

    }

    @UiThread
    protected void toastAndStop(String text) {
        Crouton.showText(this, text, Style.CONFIRM);
        // The Handler is created on the UI thread, so finish runs there 3000 ms after the
        // confirmation; the Thread object serves only as a Runnable and is never started.
        new Handler().postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }), 3000);
    }
    /**
     * Builds the share request from several parts: the selected contacts' Cybenex ids (contacts
     * without one are skipped), the space-separated mail list, the trimmed description (only if it
     * is not blank), and the single uploaded URL.
     */
    protected void fillRequest(SpaceRequest spaceRequest) {

        // The set drops duplicate ids.
        HashSet<String>  cybenexIds =  new HashSet<String>(mSelectedContacts.size());
        for(Contact contact : mSelectedContacts) {
            if(contact.getCybenexId() != null)
                cybenexIds.add(contact.getCybenexId());
        }
        spaceRequest.setCybenexIds(cybenexIds);

        String allMails = mUploadSelectedMail.getText().toString();

        String delims = "[ ]+";
        String[] email = allMails.split(delims);
        HashSet<String> emails = new HashSet<>(email.length);
        for(int i =0; i<email.length;i ++) {
            // No address typed splits into one empty string.
            if (!email[i].isEmpty())
                emails.add(email[i]);
        }

        spaceRequest.setEmails(emails);

        if(!TextUtils.isEmpty(mDescriptionEditText.getText().toString().trim()))
            spaceRequest.setComment(mDescriptionEditText.getText().toString().trim());
        HashSet<String>  fileUrls =  new HashSet<String>(1);
        fileUrls.add(mUploadedFileUrl);
        spaceRequest.setFileUrls(fileUrls);
    }

    @Background
    protected void upload() {
        // convert Uri into File
        File file = AndroidUtils.getFile(this, mPendingFileUri, false);
        // fitImageSize is a UI-thread method, so this call is posted to the UI thread and runs
        // while the upload continues here.
        fitImageSize(file);
        // upload file
        HttpClient httpclient = new DefaultHttpClient();

        // The base URL comes from a system property with a fixed default; pending=true and the
        // login token are passed in the query string.
        HttpPost httppost = new HttpPost(System.getProperty("cybenex.uploadUrl", "https://upload.example") + "/account/file/upload?pending=true&loginToken="+mLoginTokenService.get());
        // Stored in the volatile field so submit, on another thread, can abort it.
        mUploadRequest = httppost;

        Response response;
        try {
            MultipartEntity entity = new MultipartEntity();

            // The type is guessed from the file name's extension; if nothing is found, the generic
            // binary type is used.
            String mimetype = URLConnection.guessContentTypeFromName(file.getName());
            if(TextUtils.isEmpty(mimetype))
                mimetype = "application/octet-stream";

            FileBodyCounter fileBody = new FileBodyCounter(file,mimetype, mProgressBar);

            Log.i(TAG, "fileBody mime-type=" + fileBody.getMimeType());
            Log.i(TAG, "fileBody media-type=" + fileBody.getMediaType());

            // The multipart body carries exactly one part, named "file".
            entity.addPart("file", fileBody);

            //post request
            httppost.setEntity(entity);
            HttpResponse httpResponse = httpclient.execute(httppost);

            Log.i(TAG, "uploadMultiPart: execute done");

            //read the response
            String content = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");

            Log.i(TAG, "uploadMultiPart: response=" + content);

            // The body is read as UTF-8 JSON into Response; a failure in the request, the read or
            // the parse lands in the catch as an error response.
            response = new ObjectMapper().readValue(content, Response.class);


        } catch (Exception e) {
            Log.e(TAG, "Exception during uploadMultipart", e);
            response = Response.generateError(e.getMessage());
        }
        // Releases the connection and its response stream, read or not.
        httpclient.getConnectionManager().shutdown();

        // An error, or a success with null data, closes the activity; otherwise the URL is stored
        // and the state switches to UPLOADED, which turns the button into the share action.
        if(response.hasErrors()) {
            finish();
        } else {
            mUploadedFileUrl = response.getDataAsString();
            if(mUploadedFileUrl == null)
                finish();
            else {
                mState = State.UPLOADED;
                setTextInfoTextView(R.string.upload_fileuploaded);
                setTextActionButton(R.string.upload_share);
            }
        }
    }

    @UiThread
    protected void fitImageSize(File file) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mUploadImageView.getLayoutParams();

        if(mIsImage && mScreenSize.x != 0 && mScreenSize.y != 0) {
            // resize if needed
            Point imageSize = AndroidUtils.getImgSize(file.getAbsolutePath());
            // Only images wider than the screen's aspect ratio are shrunk. For a 1080x1920 screen
            // (0.5625) and a 4000x3000 image (1.333), newHeight = 1080*3000/4000 = 810. A zero
            // image height means the size could not be read.
            if(imageSize.y != 0 && // ignore error
                    ((float) imageSize.x/imageSize.y > (float) mScreenSize.x/mScreenSize.y)) {
                // scale down is needed
                int newHeight = mScreenSize.x * imageSize.y / imageSize.x ;
                if(params == null) {
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight);
                } else {
                    params.height = newHeight;
                }
                mUploadImageView.setLayoutParams(params);
            }
        } else {
            // set default size to an icon
            int newHeight = mScreenSize.x / 2; //display by default the half size
            if(params == null) {
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight);
            } else {
                params.height = newHeight;
            }
            params.setMargins(0,AndroidUtils.dpToPx(this, 64),0,0);
            mUploadImageView.setLayoutParams(params);
        }
    }

    @Click(R.id.upload_add_contact)
    protected void addContact() {
        // Opens the system contact picker; the result comes back to onActivityResult under
        // PICK_CONTACT.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @UiThread
    protected void enableActionButton(boolean enable) {
        mActionButton.setEnabled(enable);
    }

    @UiThread
    protected void setTextActionButton(int textId) {
        mActionButton.setText(textId);
    }

    @UiThread
    protected void setTextInfoTextView(int textId) {
        // Passing 0 clears the text instead of looking up a string resource.
        if(textId == 0) {
            mInfoTextView.setText(null);
        } else {
            mInfoTextView.setText(textId);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {

                    // Reads the picked contact's id, then queries its e-mail rows by that id. Only
                    // the first address is appended, with a trailing space, in the same format as
                    // typed addresses.
                    Uri contactData = data.getData();
                    Cursor c =  managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {

                        String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        Cursor mail = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

                        if (mail.moveToFirst()) {
                            mail.moveToFirst();
                            String email = mail.getString(mail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                            mUploadSelectedMail.setText(mUploadSelectedMail.getText().toString() + email + " ");
                            mail.close();

                        } else {
                            mail.close();
                            // A contact with no e-mail address only produces an info notice.
                            Crouton.showText(this, R.string.upload_wrongmail, Style.INFO);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Obtains the shared client instance and initialises it once per activity, on first use.
     */
    private WebrtcClient getClient() {
        if ( mClient == null ) {
            mClient = WebrtcClient.getInstance( this );
            mClient.init();
        }
        return mClient;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reports activity start and stop to Google Analytics so screen sessions are tracked.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
