/*
 * Full-screen incoming-call screen that shows the caller for the remoteJid extra and lets the user
 * accept or reject the call. afterView registers this activity as the CallClient's call handler,
 * fills the name and picture, raises the window over the lock screen and arms a 30-second Timer.
 * Accept, reject, the timeout and the call-closed or call-failed callbacks each cancel that timer
 * and finish the activity. When the caller is anonymous, the activity observes the anonymous
 * Contacts list so onChange refreshes the name, and end removes that observer on every exit. On
 * timeout a missed-call notification is posted before the call is declined.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.call.CallClient;
import com.cybenex.prace.api.call.CallHandler;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.utils.ImageHelper;
import com.cybenex.prace.utils.ObservableArrayList;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Implements ArrayListObserver to receive anonymous-contact updates and CallHandler to receive
 * call events from CallClient; of the call callbacks, only onCallClosed and onCallFailed do
 * anything.
 */
@EActivity(R.layout.incoming_call)
public class IncomingCall extends Activity implements ObservableArrayList.ArrayListObserver, CallHandler {
    private final static String TAG = "IncomingCall";

    @ViewById
    TextView contactName;

    @ViewById
    ImageView contactPicture;

    @ViewById
    TextView incomingMessage;

    /**
     * JID of the caller, passed as an intent extra; every contact lookup, the accept call and the
     * notification title are keyed on it.
     */
    @Extra
    String remoteJid;

    @Bean
    ImageHelper imageHelper;

    /**
     * Created in afterView; accept, reject and end all cancel it, so they rely on afterView having
     * run first.
     */
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades this screen in while the activity underneath stays in place; finish applies the
        // reverse pair.
        overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay, android.R.anim.fade_out);
    }

    /**
     * Loads the caller's large picture URL through Picasso with the default large profile image as
     * placeholder; an unknown caller, or one without picture URLs, gets the default image
     * directly.
     */
    @UiThread
    public void setContactPicture() {
        Contact contact = CybenexManager.getInstance().getContactByJid(remoteJid);
        if (contact != null && contact.getPictureUrls() != null) {
            Picasso.with(this).load(contact.getPictureUrls().getLarge())
                    .placeholder(R.drawable.profile_picture_default_large)
                    .into(contactPicture);
        } else {
            Picasso.with(this).load(R.drawable.profile_picture_default_large)
                    .into(contactPicture);
        }
    }

    @Background
    public void updateContactPicture(Contact contact) {
    }

    @Override
    @UiThread
    public void onChange() {
        // Recomputes the displayed name from a fresh contact lookup, so the same method serves the
        // first fill in afterView and every later anonymous-list change; the message line is the
        // call_incoming_message format string with that name as its argument.
        String name;
        Contact contact = CybenexManager.getInstance().getContactByJid(remoteJid);
        if (contact != null) {
            name = contact.getFirstName() + " " + contact.getLastName();
            if (contact.getPictureUrls() != null && !contact.getPictureUrls().isDefaultPicture()) {
                updateContactPicture(contact);
            }
        } else {
            // An unknown JID shows the unknown-user string in both the name and the message.
            name = getString(R.string.call_incoming_unknown_user);
        }
        contactName.setText(name);
        incomingMessage.setText(String.format(getString(R.string.call_incoming_message), name));
    }

    /**
     * Runs once the views are bound. Setting the call handler here means close or failure events
     * reach onCallClosed and onCallFailed for as long as the screen is shown.
     */
    @AfterViews
    public void afterView() {
        CybenexManager.getInstance().changeBackground(this);
        CallClient.getInstance().setCallHandler(this);
        // Only anonymous callers are observed; a known contact's name is set once by the first
        // onChange. If the anonymous list is null, no updates arrive.
        if (CybenexManager.getInstance().contactIsAnonym(this.remoteJid)) {
            Contacts mAnonymous = CybenexManager.getInstance().getAnonymous();

            if (mAnonymous != null) {
                mAnonymous.registerObserver(this);
            }
        }
        setContactPicture();
        onChange();
        // The same flags serve as value and mask: the window dismisses the keyguard, shows over
        // the lock screen, turns the screen on and goes fullscreen, so the call can be answered on
        // a locked device.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // After 30000 ms without an answer, the task posts a missed-call notification and then
        // runs reject, which declines the call and finishes the screen. The task runs on the
        // Timer's own thread.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                missingCallNotifs();
                reject();
            }
        }, 30000);
    }

    @Click(R.id.incoming_call_accept_B)
    void accept() {
        // Cancels the timeout first so the timer cannot later decline a call that was answered;
        // unlike reject, the call handler is not reset here.
        mTimer.cancel();
        CallClient.getInstance().acceptCall(remoteJid);
        finish();
    }

    @Click(R.id.incoming_call_reject_B)
    void reject() {
        // Declines the call and then resets CallClient's handler, so this closing screen no longer
        // receives call events.
        mTimer.cancel();
        CallClient.getInstance().declineCall();
        Log.d(TAG, "reject -> resetCallHandler");
        CallClient.getInstance().resetCallHandler();
        finish();
    }

    /**
     * Shared cleanup for every exit path. It cancels the 30 s timeout and detaches the
     * anonymous-list observer, and is called again from onDestroy.
     */
    private void end() {
        Log.d(TAG, "end");
        mTimer.cancel();
        // Looks the anonymous list up again instead of keeping the instance that afterView
        // registered with.
        Contacts mAnonymous = CybenexManager.getInstance().getAnonymous();

        if (mAnonymous != null) {
            mAnonymous.unregisterObserver(this);
        }
    }

    @Override
    public void onCallClosed() {
        // CallClient reports the call closed: run the shared cleanup and close the screen.
        Log.d(TAG, "onCallClosed");
        end();
        finish();
    }

    @Override
    public void onCallFailed() {
        // Same cleanup and close as onCallClosed.
        Log.d(TAG, "onCallFailed");
        end();
        finish();
    }

    @Override
    public void onCallAccepted() {

    }

    @Override
    public void onCallEstablished() {
        // Nothing
    }

    @Override
    public void onPeerNeedRender(String peerId, boolean need) {
        // Nothing
    }

    @Override
    public void onPeerActiveRender(String peerId, boolean active) {
        // Nothing
    }

    @Override
    public void onPeerRatioRender(String peerId, Float ratio) {

    }

    @Override
    public void onCapturerActive(boolean enable) {

    }

    /**
     * Posts a missed-call notification titled with the caller's full name, or the app name for an
     * unknown JID; tapping it opens StartActivity_.
     */
    void missingCallNotifs() {
        Contact contact = CybenexManager.getInstance().getContactByJid(remoteJid);
        NotificationCompat.Builder mBuilder;

        Intent intent = new Intent(this, StartActivity_.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every missed call
        // and refreshes its extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (contact != null) {
            mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notif)
                            .setContentTitle(contact.getFirstName() + " " + contact.getLastName())
                            .setContentText(getString(R.string.call_missing_notif))
                            .setContentIntent(pIntent);
        } else {
            mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notif)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.call_missing_notif))
                            .setContentIntent(pIntent);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);

        // Notification id 0 is fixed, so a new missed call replaces the previous notification
        // instead of adding another.
        mNotificationManager.notify(0, mBuilder.build());
        mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
    }

    @Override
    public void onBackPressed() {
        // Back declines the call and cleans up like reject, but leaves the CallClient handler in
        // place.
        Log.d(TAG, "onBackPressed");
        CallClient.getInstance().declineCall();
        end();
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // end also runs here, so the timer and observer are released even when the system destroys
        // the activity; a second cancel of the same Timer has no further effect.
        end();
        super.onDestroy();
    }

}
