/*
 * A single shared CallClient ties the app to a background call service and to a shared
 * WebrtcClient. The constructor binds and starts the service. Once the service connects, it
 * receives an ICallServiceCallback through which call states, presence changes and chat messages
 * come back. Call state and chat events go to at most one CallHandler and one ChatHandler at a
 * time, while presence changes update contacts in the manager's list. Call commands and camera,
 * view and mute settings go to the WebrtcClient, which is created on first use. Its render
 * callbacks return here and go to the CallHandler. logout unbinds and stops the service.
 */
package com.cybenex.prace.api.call;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cybenex.prace.VideoCall_;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.service.CallService_;
import com.cybenex.prace.service.ICallService;
import com.cybenex.prace.service.ICallServiceCallback;
import com.cybenex.prace.utils.Constants;
import com.cybenex.rtcclient.Presence;
import com.cybenex.rtcclient.WebrtcClient;
import com.cybenex.rtcclient.callback.NativeCallbacks;
import com.facebook.AppEventsLogger;

/**
 * <p>
 * This class is the call API entry point: it gives access to calls,
 * presence and chat through the call service.
 * To instantiate the call API (CallClient class) :
 * <pre>
 * <code>
 * CallClient clientAPI = CallClient.getInstance();
 * </code>
 * </pre>
 * </p>
 */
public class CallClient implements Constants, NativeCallbacks, ServiceConnection {

    private static final String TAG = "CallClient";

    /**
     * Taken from CybenexManager in the constructor; it supplies the application context and the
     * contact list used by presence and chat events.
     */
    CybenexManager mCybenexMan;
    /**
     * Only one handler of each kind is held; while it is null, events meant for it are logged and
     * dropped.
     */
    private CallHandler mCallHandler;
    private ChatHandler mChatHandler;

    /**
     * Static, so one WebrtcClient serves the class; it stays null until client() first runs.
     */
    private static WebrtcClient mClient;

    // Instance for singleton pattern. 
    private static CallClient mInstance;
    // CallService instance. 
    private static ICallService callService = null;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected.
     */
    private boolean serviceConnected = false;
    /**
     * Records whether bindService succeeded, so logout only calls unbindService after a successful
     * bind.
     */
    private boolean serviceBound = false;

    /**
     * Binder callback handed to the service in onServiceConnected; every service event for calls,
     * presence and chat enters the app here.
     */
    private ICallServiceCallback mCallback = new ICallServiceCallback.Stub() {

        //
        // Call listener
        //
        @Override
        public void onCallClosed() {
            // Each call state event follows the same pattern: forward it to the current
            // CallHandler, or log a warning if none is set.
            if (mCallHandler == null)
                Log.w(TAG, "No call handler");
            else
                mCallHandler.onCallClosed();
        }

        @Override
        public void onCallFailed() {
            if (mCallHandler == null)
                Log.w(TAG, "No call handler");
            else
                mCallHandler.onCallFailed();
        }

        @Override
        public void onCallEstablished() {
            if (mCallHandler == null)
                Log.w(TAG, "No call handler");
            else
                mCallHandler.onCallEstablished();
        }

        @Override
        public void onCallAccepted() {
            if (mCallHandler == null)
                Log.w(TAG, "No call handler");
            else
                mCallHandler.onCallAccepted();
        }

        //
        // RTCService listener.
        //
        @Override
        public void onPresenceChange(String jid, String name, int pres_val, String status) {

            // The service sends presence as an int, and Presence.fromInteger maps it back to the
            // enum before it is stored.
            Presence p = Presence.fromInteger(pres_val);

            // Only jids containing this domain substring update contacts; presence for any other
            // jid is ignored.
            if (jid.contains("jabber.app.example")) {
                // Update the contact presence
                Contact contact = mCybenexMan.getContactByJid(jid);
                // An anonymous jid updates its anonymous entry, even if a contact exists. An
                // unknown jid from a gateway is added with the name the service sent. An unknown
                // jid that fits neither case is dropped.
                if (contact == null || CybenexManager.getInstance().contactIsAnonym(jid)) {
                    if (CybenexManager.getInstance().contactIsAnonym(jid)) {
                        mCybenexMan.setAnonymous(jid, p);
                    } else if (CybenexManager.getInstance().contactFromGateway(jid)) {//external account
                        mCybenexMan.addContactsByJid(jid, name);
                    }
                } else {
                    // A known contact gets the new presence, and the list observers are then told
                    // to refresh.
                    contact.setPresence(p);
                    Contacts contacts = mCybenexMan.getContacts();
                    if (contacts != null)
                        contacts.notifyContentChanged();
                }
            }
        }

        @Override
        public void onPresenceReset() {
            // remove all presence status
            Contacts cntList = mCybenexMan.getContacts();
            for (Contact c : cntList) {
                // Each contact is set OFFLINE, and observers are notified once after the loop
                // rather than once per contact.
                c.setPresence(Presence.OFFLINE);
            }
            cntList.notifyContentChanged();
        }

        //
        // Chat listener.
        //
        @Override
        public void onChatReceived(String jid, String txt) {
            Context ctx = mCybenexMan.getApplicationContext();
            Contact contact = mCybenexMan.getContactByJid(jid);
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // The class name of the top activity in the front task decides, below, whether a toast
            // is shown.
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            if (mChatHandler == null)
                Log.w(TAG, "No call handler");
            else {
                mChatHandler.onChatMessage(jid, txt);
                // Show a toast unless the chat screen is in front; a sender with no contact
                // (an anonymous caller not fetched yet) is shown by jid
                if (!cn.getClassName().contains("Chat_"))
                    Toast.makeText(ctx, (contact != null ? contact.getFirstName() : jid) + ": " + txt, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onArchiveChatMessage(String json_archive) {
            // The archive arrives as a JSON string and is passed on unparsed.
            if (mChatHandler == null)
                Log.w(TAG, "No call handler");
            else
                mChatHandler.onArchiveChatMessage(json_archive);
        }
    };

    /**
     * Creates the CallAPI instance.
     */
    private CallClient() {
        // getInstance calls the constructor without assigning its result, so the constructor must
        // store itself here.
        mInstance = this;

        // Auto-Init
        mCybenexMan = CybenexManager.getInstance();

        // Start Service
        bindService();
    }

    /**
     * Singleton
     */
    public static CallClient getInstance() {

        // The first call builds the instance, which binds the service. Later calls only ask the
        // service to refresh presence, and that does nothing until the service has connected.
        if (mInstance == null)
            new CallClient();
        else
            mInstance.refreshPresence();
        return mInstance;
    }

    //
    // ServiceConnection listener.
    //
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The callback is registered as soon as the binder arrives. If registration throws, it is
        // only logged, and the service stays marked as connected with no events coming back.
        callService = ICallService.Stub.asInterface(service);
        serviceConnected = true;
        try {
            callService.registerCallback(mCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "callService::connect error", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // serviceBound stays true here, so bindService will not bind again and logout still
        // unbinds.
        callService = null;
        serviceConnected = false;
    }

    /**
     * Binds to and starts the call service.
     */
    private void bindService() {

        // Prevents a second binding if this runs again.
        if (callService != null || serviceBound)
            return;

        Context ctx = mCybenexMan.getApplicationContext();
        Intent intent = new Intent(ctx, CallService_.class);

        // The service is both bound (BIND_AUTO_CREATE) and started. A started service keeps
        // running after unbind until stopService is called, which logout does.
        serviceBound = ctx.bindService(intent, this, Context.BIND_AUTO_CREATE);
        ctx.startService(intent);
    }

    /**
     * Lazily creates the shared WebrtcClient: it registers this object for native callbacks before
     * calling init(), which runs only on first use.
     */
    private WebrtcClient client() {
        if (mClient == null) {
            mClient = WebrtcClient.getInstance(mCybenexMan.getApplicationContext());
            mClient.setNativeCallbacks(this);
            mClient.init();
        }
        return mClient;
    }

    /**
     * Call a Contact
     *
     * @param answerId : jabberId of the Contact to call
     */
    public void call(final String answerId) {
        Log.d(TAG, "call");
        // The id is passed to WebrtcClient unchanged.
        client().call(answerId);
    }

    /**
     * Accept an incoming call
     */
    public void callAccepted() {
        Log.d(TAG, "callAccepted");
        // Accepting takes two client calls, and acceptCall runs before callReady.
        client().acceptCall();
        client().callReady();
    }

    /**
     * update your mood
     *
     * @param text mood messaging
     */
    public void changeMood(final String text, final int mood) {
        Log.d(TAG, "Mood changed");
        client().changeMood(text, mood);
    }

    /**
     * Refused an incoming call
     */
    public void declineCall() {
        Log.d(TAG, "declineCall");
        client().declineCall();
    }

    /**
     * End a call
     */
    public void endCall() {
        Log.d(TAG, "endCall");
        client().endCall();
    }

    /**
     * Set rotation of the local video
     *
     * @param x_pi_2 rotation value
     */
    public void SetCameraRotation(int x_pi_2) {
        Log.d(TAG, "SetCameraRotation x_pi_2=" + x_pi_2);
        // The value is passed to the client unchanged.
        client().cameraRotation(x_pi_2);
    }

    /**
     * Mute stream
     *
     * @param doMute
     */
    public void mute(boolean doMute, boolean muteLocal, boolean stopCamera) {
        Log.d(TAG, "mute");
        // All three flags are forwarded unchanged.
        client().mute(doMute, muteLocal, stopCamera);
    }

    /**
     * Switch between the rear and the front camera
     *
     * @param id: camera id
     */
    public void setCamera(int id) {
        Log.d(TAG, "switch camera to " + id);
        client().setCameraId(id);
    }

    /**
     * Bind the remote view to the webrtc client
     *
     * @param jid        : jid of the remote peer
     * @param remoteView : view of the remote peer
     */
    public void setView(String jid, SurfaceView remoteView) {
        Log.d(TAG, "setView");
        // A null view is logged and the client is not touched, so no WebrtcClient is created for
        // it.
        if (remoteView == null) {
            Log.e(TAG, "setView - remoteView is null");
        } else
            client().setView(jid, remoteView);
    }

    private void refreshPresence() {
        // Does nothing until the service has connected.
        if (callService != null) {
            try {
                callService.refreshPresence();
            } catch (RemoteException e) {
                Log.e(TAG, "callService::refreshPresence error", e);
            }
        }
    }

    //
    // NativeCallbacks listener.
    //

    @Override
    public void handlePeerNeedRender(String peerId, boolean enable) {
        // The four native render callbacks use the same pattern: forward to the CallHandler, or
        // log a warning if none is set.
        Log.d(TAG, "handlePeerNeedRender");
        if (mCallHandler == null)
            Log.w(TAG, "No call handler");
        else
            mCallHandler.onPeerNeedRender(peerId, enable);
    }

    @Override
    public void handlePeerActiveRender(String peerId, boolean active) {
        Log.d(TAG, "handlePeerActiveRender");
        if (mCallHandler == null)
            Log.w(TAG, "No call handler");
        else
            mCallHandler.onPeerActiveRender(peerId, active);
    }

    @Override
    public void handlePeerRatioRender(String peerId, Float ratio) {
        Log.d(TAG, "handlePeerRatioRender");
        if (mCallHandler == null)
            Log.w(TAG, "No call handler");
        else
            mCallHandler.onPeerRatioRender(peerId, ratio);
    }

    @Override
    public void handleCapturerActive(boolean enable) {
        Log.d(TAG, "handleCapturerActive");
        if (mCallHandler == null)
            Log.w(TAG, "No call handler");
        else
            mCallHandler.onCapturerActive(enable);
    }

    /**
     * Interactively launch the accept a call activity.
     *
     * @param remoteJid
     */
    public void acceptCall(final String remoteJid) {
        Log.d(TAG, "acceptCall");
        // With a null jid nothing is started. Otherwise the call screen opens as an incoming call.
        if (remoteJid == null) {
            Log.e(TAG, "Cannot do a call without remoteJid!");
        } else {
            // The activity is started from the manager rather than from an Activity, and Android
            // requires FLAG_ACTIVITY_NEW_TASK for such starts.
            VideoCall_.intent(mCybenexMan)
                    .remoteJid(remoteJid)
                    .incoming(true)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .start();
        }
    }

    /**
     * Interactively launch the call activity.
     *
     * @param contact
     */
    public void callContact(final Contact contact, Context ctx) {
        Log.d(TAG, "callContact");
        if (contact == null) {
            Log.e(TAG, "Cannot do a call without contact!");
        } else {
            // Logs a "CallContact" event with AppEventsLogger before the outgoing call screen
            // opens. The caller's context is used, so no new task flag is set.
            AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
            logger.logEvent("CallContact");

            VideoCall_.intent(ctx)
                    .remoteJid(contact.getJabberId())
                    .incoming(false)
                    .start();
        }
    }


    /**
     * set the external callHandler.
     */
    public void setCallHandler(CallHandler h) {
        Log.d(TAG, "setCallHandler");
        // Replaces any earlier handler; from then on only this one receives call events.
        mCallHandler = h;
    }

    /**
     * reset callHandler.
     */
    public void resetCallHandler() {
        Log.d(TAG, "resetCallHandler");
        // After this, call events are logged and dropped until a new handler is set.
        mCallHandler = null;
    }

    /**
     * set the external chatHandler.
     */
    public void setChatHandler(ChatHandler h) {
        Log.d(TAG, "setCallHandler");
        mChatHandler = h;
    }

    /**
     * reset chatHandler.
     */
    public void resetChatHandler() {
        Log.d(TAG, "resetChatHandler");
        mChatHandler = null;
    }

    /**
     * Reset password
     */
    public void resetPassword() {
        // Does nothing if the service is not connected; a remote failure is only logged.
        if (callService != null) {
            try {
                callService.resetPassword();
            } catch (RemoteException e) {
                Log.e(TAG, "callService::resetPassword error", e);
            }
        }
    }

    /**
     * Logout
     */
    public void logout() {
        Context ctx = mCybenexMan.getApplicationContext();
        Intent intent = new Intent(ctx, CallService_.class);
        // Unbinds only if the bind succeeded. Unbinding alone would leave the started service
        // running, so stopService follows.
        if (serviceBound) {
            ctx.unbindService(this);
            serviceBound = false;
        }
        ctx.stopService(intent);
    }

}
