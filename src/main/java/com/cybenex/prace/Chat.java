/*
 * Runs a one-to-one chat with the contact passed in as an extra. A ChatAdapter drives the list,
 * and a lazily created WebrtcClient both sends messages and requests archived history. The
 * activity registers itself as the ChatHandler on the CallClient singleton, so live messages reach
 * the adapter through onChatMessage and archive pages through onArchiveChatMessage. Each archive
 * reply replaces the paging cursor (mFirstIndex, mFirstId) that the next loadArchive request
 * sends. Paging starts once views are bound and continues when the list is scrolled to its top.
 * The share button sends a picked file to UploadActivity_ for the same contact.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cybenex.prace.adapter.ChatAdapter;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.call.CallClient;
import com.cybenex.prace.api.call.ChatHandler;
import com.cybenex.prace.model.CommentInfo;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.TextUtilsMore;
import com.cybenex.rtcclient.WebrtcClient;
import com.google.android.gms.analytics.GoogleAnalytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.chat_activity)
public class Chat extends Activity implements ChatHandler {

    public static final String USER = "thisUser";
    /**
     * Page size passed to getArchiveData on every archive request.
     */
    public static final int NB_MESSAGE_BY_PAGE = 20;

    @ViewById(R.id.listView1)
    ListView lv;

    @Extra(USER)
    Contact mUser;

    MediaPlayer mMediaPlayer = null;

    /**
     * Stays -1 until the first archive reply arrives; onScroll requests more only while it is
     * positive, so a reply with firstIndex 0 stops scroll-driven paging.
     */
    private int mFirstIndex = -1;
    /**
     * Cursor sent with each archive request; it is replaced by the "first" value of every parsed
     * reply.
     */
    private String mFirstId = "";
    /**
     * Static, so all Chat instances share the sequence; successive requests get ids "1:retrieve",
     * "2:retrieve" and so on.
     */
    private static AtomicInteger requestId = new AtomicInteger(1);

    private CallClient mCallClient;

    private ChatAdapter mAdapter;
    /**
     * Cursor of the last request actually sent; loadArchive compares it with mFirstId so repeated
     * onScroll calls at the top do not re-request the same page before a reply moves the cursor.
     */
    private String latestArchiveCalled;
    private WebrtcClient mClient;

    @ViewById
    ImageButton btn_share;

    @ViewById
    TextView tvContactName;

    @ViewById (R.id.chat_message_edittext)
    EditText mMessage;

    /**
     * Handed to AndroidUtils.requestFileActivityResult together with the activity result.
     */
    public Uri mPendingFileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Get the shared tracker instance.
        ((CybenexManager) getApplication()).getTracker(
                CybenexManager.TrackerName.APP_TRACKER);

        // Built before the views are bound, so afterView can attach it to the list and the handler
        // callbacks find it non-null.
        mAdapter = new ChatAdapter (this,
                CybenexManager.getInstance().getUserInfo(),
                CybenexManager.getInstance().getProfilePictures().getMedium(),
                mUser);
    }

    @AfterViews
    void afterView(){
        CybenexManager.getInstance().changeBackground(this);

        mCallClient = CallClient.getInstance();
        // Makes this activity the receiver of the ChatHandler callbacks from the shared
        // CallClient.
        mCallClient.setChatHandler(this);
        tvContactName.setText(mUser.getFullName());

        // Always-scroll transcript mode plus stacking from the bottom keeps the newest rows in
        // view as items are added.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lv.setStackFromBottom(true);
        lv.setAdapter(mAdapter);

        // Scroll listener to load archive
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when row 0 is visible and a previous reply left mFirstIndex above
                // zero; duplicate requests for the same cursor are filtered inside loadArchive.
                if (!loadingArchive && lv.getFirstVisiblePosition() == 0) {
                    if (mFirstIndex > 0) {
                        Log.d("Chat", "LoadMore and mFirstIndex =  " + mFirstIndex);
                        loadArchive();
                    }else {
                        Log.d("Chat", "No more item to load");
                    }
                }
            }
        });

        // Set the keyboard listener for sending messages on keyboard enter.
        mMessage.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN stops the matching key-up from sending a second
                // time, and returning true consumes Enter so no newline reaches the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    sendMessage();
                    return true;
                }
                return false;
            }
        });


        // First request, sent with the initial cursor; later pages come from the scroll listener.
        loadArchive();
    }

    @Click(R.id.chat_message_send_btn)
    void sendMessage() {
        // Sends only when the field is not empty and isJustSpace returns non-zero; otherwise an
        // info Crouton is shown and nothing is sent.
        if(!TextUtilsMore.isEmpty(mMessage)  && TextUtilsMore.isJustSpace(mMessage) != 0){
            if (mAdapter != null) {
                // The outgoing comment is added to the adapter before the network send, so it
                // shows at once with the sender's own ids and the trimmed text.
                CommentInfo comment = new CommentInfo();
                comment.setCybenexId(CybenexManager.getInstance().getUserInfo().getCybenexId());
                comment.setJabberId(CybenexManager.getInstance().getUserInfo().getJabberId());
                comment.setContent(mMessage.getText().toString().trim());
                comment.setPostDate(new Date());
                mAdapter.add(comment);
                try {
                    // The previous message's player is released before a new one is made.
                    if (mMediaPlayer != null)
                        mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                    Uri sendMessageRingtone = Uri.parse("android.resource://com.cybenex.prace/raw/send_message");
                    mMediaPlayer.setDataSource(getApplicationContext(), sendMessageRingtone);
                    final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    // The send sound plays only when the ring stream volume is non-zero; any
                    // failure while playing is logged and does not stop the message from being
                    // sent.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                } catch(Exception e) {
                    Log.e("Chat.java", "Cannot play ringtone", e );
                }
                CybenexManager.getInstance().sendFacebookEvents(this, "Messages sent", null);
                getClient().sendChatMessage(mUser.getJabberId(), mMessage.getText().toString().trim());
            }
            // Runs even when mAdapter is null, so the typed text is discarded in that case.
            mMessage.setText("");
        } else {
            Crouton.makeText(this, R.string.emptyMessage, Style.INFO).show();
        }
    }

    @Click(R.id.chat_share_btn)
    void sendFiles () {
        AndroidUtils.getFileFromBrowser(this);
    }

    /**
     * The first call gets the shared instance and runs init() once; later calls reuse the cached
     * client.
     */
    private WebrtcClient getClient () {
        if (mClient == null) {
            mClient = WebrtcClient.getInstance(this);
            mClient.init();
        }
        return mClient;
    }

    @Override
    public void onChatMessage(String from, String content) {
        if (mAdapter != null) {
            // Strips any resource after "/", so "a@host/phone" matches "a@host"; messages from
            // other contacts are ignored here.
            if (mUser.getJabberId().equals(from.split("/")[0])) {
                CommentInfo comment = new CommentInfo();
                comment.setCybenexId(CybenexManager.getInstance().getContactByJid(from).getCybenexId());
                comment.setContent(content);
                comment.setPostDate(new Date());
                mAdapter.add(comment);
            }
        }
    }

    @Override
    public void onArchiveChatMessage(String jsonArchive) {
        // Entries are first collected as plain maps, so messages parsed before a JSON error are
        // still shown.
        ArrayList<HashMap<String, String>> msgList = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject jsonObj = new JSONObject(jsonArchive);
            // The cursor is updated before the message array is read, so it advances even if a
            // later message fails to parse.
            mFirstIndex = jsonObj.getInt("firstIndex");
            mFirstId = jsonObj.getString("first");
            JSONArray msgs = jsonObj.getJSONArray("msgs");
            for (int i = 0; i < msgs.length(); i++) {
                final JSONObject c = msgs.getJSONObject(i);
                final String content = c.getString("content");
                final Boolean from = c.getBoolean("from");

                HashMap<String, String> msg = new HashMap<String, String>();
                msg.put("content", content);
                // A true "from" marks the contact as author and false marks the local user, e.g.
                // from=false gets the own Cybenex id.
                msg.put("from", from ? mUser.getCybenexId() : CybenexManager.getInstance().getUserInfo().getCybenexId() );
                msgList.add(msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAdapter != null) {
            List<CommentInfo> comments = new ArrayList<>();
            for (HashMap<String, String> msg: msgList) {
                CommentInfo comment = new CommentInfo();
                comment.setCybenexId(msg.get("from"));
                comment.setContent(msg.get("content"));
                // Archived messages are stamped with the current time, not the time they were
                // sent.
                comment.setPostDate(new Date());
                comments.add(comment);
            }
            mAdapter.addArchive(comments);
        }
    }

    private boolean loadingArchive = false;
    /**
     * Synchronized so the cursor check and the update of latestArchiveCalled happen as one step.
     */
    synchronized private void loadArchive() {
        loadingArchive = true;
        // Example: after a reply sets mFirstId to "X", the first scroll to the top sends "X", and
        // later scroll events log "Skip load" until another reply changes mFirstId.
        if (latestArchiveCalled != null && latestArchiveCalled.equals(mFirstId)) {
            Log.d("Chat", "Skip load");
        }else {
            Log.d("Chat", "Load archive");
            latestArchiveCalled = mFirstId;
            getClient().getArchiveData(mUser.getJabberId(), requestId.getAndIncrement() + ":retrieve", NB_MESSAGE_BY_PAGE, mFirstId);
        }
        loadingArchive = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success the picked URI and the current contact are passed to UploadActivity_ under
        // its two extra keys.
        AndroidUtils.OnRequestFileActivityResultListener listener = new AndroidUtils.OnRequestFileActivityResultListener() {
            @Override
            public void onSuccess(Uri data) {
                Intent intent = new Intent(getBaseContext(), UploadActivity_.class);
                intent.putExtra("com.cybenex.prace.UploadActivity.PendingFileUri", data);
                intent.putExtra("com.cybenex.prace.UploadActivity.SelectedContact", mUser);
                startActivity(intent);
            }

            @Override
            public void onFailed() {
                // nothing on failure...
            }
        };

        // AndroidUtils decides from the request and result codes whether onSuccess or onFailed
        // runs.
        AndroidUtils.requestFileActivityResult(requestCode, resultCode, data,  mPendingFileUri, listener);
    }

    public ListView getList() {
        return lv;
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
