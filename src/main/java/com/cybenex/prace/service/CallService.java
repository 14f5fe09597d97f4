/*
 * Runs as a sticky background service that owns the shared WebRTC/XMPP client and registers itself
 * for its roster, call and XMPP events. To connect, it takes the jid from preferences and obtains
 * the password by a key exchange over REST. It then fetches TURN credentials and calls connect.
 * Connectivity changes and socket closes trigger new attempts. Client events are forwarded to
 * processes bound through the binder's RemoteCallbackList. The service also plays tones, posts
 * chat notifications and caches presences for later replay.
 */
package com.cybenex.prace.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cybenex.prace.Chat_;
import com.cybenex.prace.IncomingCall_;
import com.cybenex.prace.R;
import com.cybenex.prace.StartActivity_;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.api.Response;
import com.cybenex.prace.api.RestClient;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.api.call.XmppTokenExchange;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.model.TurnInfos;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.Constants;
import com.cybenex.prace.utils.NetworkConnectivityReceiver;
import com.cybenex.rtcclient.Presence;
import com.cybenex.rtcclient.WebrtcClient;
import com.cybenex.rtcclient.callback.CallCallbacks;
import com.cybenex.rtcclient.callback.RosterCallbacks;
import com.cybenex.rtcclient.callback.XmppCallbacks;
import com.cybenex.rtcclient.state.CallState;
import com.cybenex.rtcclient.state.XmppError;
import com.cybenex.rtcclient.state.XmppState;

import java.util.Enumeration;
import java.util.Hashtable;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class CallService extends Service implements Constants, NetworkConnectivityReceiver.ConnectivityChangeListener,
		XmppCallbacks, RosterCallbacks, CallCallbacks {

	@RestService
	RestClient restClient;

	@Bean
	RestClientWrapper mRestClient;

	@Bean
	LoginTokenService loginTokenService;

	@Pref
	CybenexPrefs_ cybenexPrefs;

	@SystemService
	ConnectivityManager connectivityManager;

	/**
	 * Static, so every instance of the service uses the same client; it is set to null by
	 * onDestroy and release.
	 */
	private static WebrtcClient client;

	/**
	 * Each broadcast must be wrapped in beginBroadcast/finishBroadcast. The list allows only one
	 * broadcast at a time, which is why the methods that broadcast are synchronized.
	 */
	final RemoteCallbackList<ICallServiceCallback> mCallbacks = new RemoteCallbackList<ICallServiceCallback>();

	/**
	 * Both are filled by getCredentials, and a null password makes the next checkCredentials start
	 * a fresh exchange.
	 */
	public String jid = null;
	public String password = null;

	private Handler mIncomingHandler;
	private NetworkConnectivityReceiver netConReceiver;
	/**
	 * Written by handleXmppStateChanged, handleXmppSocketClose and release; read by isConnected to
	 * avoid a second connect.
	 */
	private XmppState state = XmppState.CLOSED;

	/**
	 * Owned by ring and stopRingtone; only one call tone exists at a time.
	 */
	MediaPlayer mMediaPlayer = null;
	/** The message sound's own player, so a message never takes over a ringtone's. */
	MediaPlayer mMessagePlayer = null;

	/**
	 * Last known presence per jid, which refreshPresence replays to listeners.
	 */
	private Hashtable<String, ContactPresence> mPresences = new Hashtable<String, ContactPresence>();
	private int mFirstIndex = -1;
	private String mFirstId = "";

	@Background
	public void iniApplicationData() {
		CybenexManager bm = CybenexManager.getInstance();
		GeneralInfo generalInfo = loginTokenService.getGeneralInfo();
		bm.setGeneralInfo(generalInfo, bm.getFrom());
	}

	private class ContactPresence {
		public ContactPresence(String name, Presence presence, String status) {
			this.name = name;
			this.presence = presence;
			this.status = status;
		}

		public String name;
		public Presence presence;
		public String status;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The callbacks are set on the client before the receiver is registered, so an early connect
	 * already reports to this service.
	 */
	@Override
	public void onCreate() {
		iniApplicationData();

		client = WebrtcClient.getInstance(getApplicationContext());
		client.init();

		client.setRosterCallbacks(this);
		client.setCallCallbacks(this);
		client.setXmppCallbacks(this);

		super.onCreate();

		netConReceiver = new NetworkConnectivityReceiver(this);
		getApplicationContext().registerReceiver(netConReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * A fresh key is sent, encoded with the jid, together with the login token. The server's reply
	 * is decoded with the same key. An empty jid, a REST error or a failed encoding leaves
	 * password null, and no connection is tried. On success this method calls tryConnect itself.
	 */
	@Background
	public void getCredentials() {
		jid = cybenexPrefs.jabberId().get();
		if (jid == null || jid.equals("")) {
			Log.e("Cybenex", "no jid");
			return;
		}
		password = null;
		byte[] key = XmppTokenExchange.generateKey();
		String encodedKey = XmppTokenExchange.encodeKeyB64(key, jid.toCharArray());
		if (encodedKey != null) {
			Response response = restClient.xmppPassword(loginTokenService.get(), encodedKey);
			if (!response.hasErrors()) {
				String encryptedPasswordB64 = response.getDataAs(String.class);
				password = XmppTokenExchange.decodeResponse(encryptedPasswordB64, key);
			} else {
				Log.e("Cybenex", "Error on call client token");
				return;
			}
		}

		if (password != null) {
			tryConnect();
		} else {
			Log.e("Cybenex", "Bad call client token");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		// The receiver is unregistered before the client is released, so a connectivity event
		// cannot reach a released client.
		getApplicationContext().unregisterReceiver(netConReceiver);
		client.release();
		client = null;

		mCallbacks.kill();

		super.onDestroy();
	}

	/**
	 * A network that is still connecting counts as available.
	 */
	public boolean hasNetwork() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	@Override
	public void onConnectivityChange() {
		// Nothing happens when the network is lost; the socket-close handler and this method both
		// restart only once a network is present.
		if (hasNetwork()) {
			CybenexManager bm = CybenexManager.getInstance();
			if (!bm.hasDataLoaded())
				iniApplicationData();
			tryConnect();
		}
	}

	/**
	 * getCredentials is queued on a background thread, so the values checked here are the ones
	 * held before it runs. When it succeeds, it starts tryConnect by itself.
	 */
	public boolean checkCredentials() {
		if (jid == null || password == null)
			getCredentials();
		return (jid != null && password != null);
	}

	private boolean isConnected() {
		// Any state other than CLOSED or NONE counts as connected, which keeps tryConnect from
		// opening a second session.
		return state != XmppState.CLOSED && state != XmppState.NONE;
	}

	/**
	 * Requires a network, no live session and credentials. TURN server, login and password come
	 * from REST before connect, and port 5222 is the standard XMPP client port. A REST error only
	 * logs, and no retry is scheduled here.
	 */
	@Background
	public void tryConnect() {
		if (hasNetwork() && !isConnected()) {
			if (checkCredentials()) {
				Response response = mRestClient.getTurn(loginTokenService.get());
				if (response.hasErrors()) {
					Log.e("Cybenex", response.getErrorLabel());
				} else {
					TurnInfos turnInfos = response.getDataAs(TurnInfos.class);
					String turnServer = turnInfos.getServer();
					String turnUser = turnInfos.getLogin();
					String turnPass = turnInfos.getPassword();
					turnInfos.getStunServer();
					Log.d("Cybenex", "tryConnect (network is available)");
					client.connect(jid, password, "cybenex.com", 5222, false, "", turnServer, turnUser, turnPass);
				}
			}
		}
	}

	private void ring(Uri mSoundUri, boolean looping) {
		// A new tone replaces the one before, whose player is released.
		stopRingtone();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(getApplicationContext(), mSoundUri);

			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// When the ring volume is zero, the player is created but never started; it stays in
			// mMediaPlayer until the next stopRingtone.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(looping);
				mMediaPlayer.prepare();

				mMediaPlayer.start();
			}

		} catch (Exception e) {
			Log.e("Cybenex", "Cannot play ringtone", e);
		}
	}

	/**
	 * Does nothing when no tone is playing, so it can be called again and again.
	 */
	private void stopRingtone() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public synchronized void handleCallStateChanged(int callStateInteger) {
		Log.d("Cybenex", "handleCallStateChanged state:" + callStateInteger);
		// FAILED, CLOSED and INCALL stop any incoming ring and its timeout, then each listener
		// gets the matching callback. INITIALISED only stops ringing. OUTGOING plays the outgoing
		// tone once, without looping.
		switch (CallState.fromInteger(callStateInteger)) {
		case FAILED:
		case CLOSED:
		case INCALL:
			stopMissedCall();
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					switch (CallState.fromInteger(callStateInteger)) {
					case CLOSED:
						mCallbacks.getBroadcastItem(i).onCallClosed();
						break;
					case INCALL:
						mCallbacks.getBroadcastItem(i).onCallEstablished();
						break;
					case FAILED:
						mCallbacks.getBroadcastItem(i).onCallFailed();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("Cybenex", "CallService::handleCallStateChanged", e);
				}
			}
			mCallbacks.finishBroadcast();

			break;

		case INITIALISED:
			stopMissedCall();
			break;
		case OUTGOING:
			String outgoingRingtone = "android.resource://com.cybenex.prace/raw/outgoing_call";
			Uri outgoingSoundUri = Uri.parse(outgoingRingtone);
			ring(outgoingSoundUri, false);
			break;
		default:
			break;
		}
	}

	@Override
	public synchronized void handleCallAccepted() {
		stopMissedCall();
		int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onCallAccepted();
			} catch (Exception e) {
				Log.e("Cybenex", "VideoCall onCallAccepted", e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	@Override
	public void handleXmppStateChanged(int xmppStateInteger) {
		state = XmppState.fromInteger(xmppStateInteger);
	}

    @Override
    public synchronized void handleRosterChange(String jid, String name, Presence pres, String status) {
        // Only jids containing this domain substring are cached and broadcast; all others are
        // ignored. An OFFLINE presence removes the entry so that refreshPresence does not replay
        // it, but it is still broadcast.
        if (jid.contains("jabber.app.example")) {
            mPresences.put(jid, new ContactPresence(name, pres, status));
            if (pres == Presence.OFFLINE)
                mPresences.remove(jid);
            else
                mPresences.put(jid, new ContactPresence(name, pres, status));

            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onPresenceChange(jid, name, pres.value(), status);
                } catch (Exception e) {
                    Log.e("Cybenex", "VideoCall onPresenceChange", e);
                }
            }
            mCallbacks.finishBroadcast();

        }
    }

	@Override
	public synchronized void handleRosterReset() {
		int N = mCallbacks.beginBroadcast();
		mPresences.clear();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onPresenceReset();
			} catch (Exception e) {
				Log.e("Cybenex", "VideoCall onPresenceReset", e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	@Override
	public void handleCallIncoming(String remoteJid) {
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		IncomingCall_.intent(getApplicationContext()).remoteJid(remoteJid).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();

		String incomingRingtone = "android.resource://com.cybenex.prace/raw/incoming_call";
		Uri incomingSoundUri = Uri.parse(incomingRingtone);
		ring(incomingSoundUri, true);

		// Stop ringing if the call isn't answered within 30 seconds.
		mIncomingHandler = new Handler();
		// Uses the same looping tone set just above; the timeout only stops the sound and tells no
		// listener.
		mIncomingHandler.postDelayed(mOnMissedIncomingCall, 30000);
	}

	final Runnable mOnMissedIncomingCall = new Runnable() {
		@Override
		public void run() {
			stopRingtone();
		}
	};

	@Override
	public void handleXmppSocketClose(int errorCode) {

		state = XmppState.CLOSED;

		if (hasNetwork()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					tryConnect();
				}
			}, 5000);

		}
	}

	/**
	 * Only logs the error kind; no reconnect or state change happens here.
	 */
	@Override
	public void handleXmppError(int errorCode) {
		Log.d("Cybenex", "handleXmppError");
		switch (XmppError.fromInteger(errorCode)) {
		case AUTH:
			Log.e("Cybenex", "Authentication could not be negotiated");
			break;
		case BIND:
			Log.e("Cybenex", "Resource or session binding could not be negotiated");
			break;
		case CONNECTION_CLOSED:
			Log.e("Cybenex", "Connection closed by output handler.");
			break;
		case DOCUMENT_CLOSED:
			Log.e("Cybenex", "Closed by </stream:stream>");
			break;
		case SOCKET:
			Log.e("Cybenex", "Socket error");
			break;
		case STREAM:
			Log.e("Cybenex", "XMPP stream error");
			break;
		case TLS:
			Log.e("Cybenex", "TLS could not be negotiated");
			break;
		case UNAUTHORIZED:
			Log.e("Cybenex", "User is not authorized");
			break;
		case VERSION:
			Log.e("Cybenex", "XMPP version error");
			break;
		case XML:
			Log.e("Cybenex", "Malformed XML or encoding error");
			break;
		default:
			break;
		}
	}

	@Override
	public void handleCallOccupied() {
		String occupiedRingtone = "android.resource://com.cybenex.prace/raw/onoccupied_call";
		Uri occupiedSoundUri = Uri.parse(occupiedRingtone);
		ring(occupiedSoundUri, false);
	}

	@Override
	public void handleCallError(int errorCode) {
	}

	@Override
	public synchronized void handleIncomingChatMessage(final String from, String content) {

		Log.e("Cybenex", "Call Service - HandleIncomingChatMessage");
		CybenexManager.getInstance().sendFacebookEvents(
				CybenexManager.getInstance().getApplicationContext(), "Messages received", null);
		Contact fromContact = CybenexManager.getInstance().getContactByJid(from);
		if (fromContact == null) {
			Log.e("Cybenex", "contact null");
			boolean isAnonym = CybenexManager.getInstance().contactIsAnonym(from);
			if (isAnonym) {
				CybenexManager.getInstance().setAnonymous(from, Presence.AVAILABLE);
			} else {
				return;
			}
		}
		Log.e("Cybenex", "fromContact = " + fromContact);
		if (AndroidUtils.isAppOnForeground(this)) {
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).onChatReceived(from, content);
				} catch (Exception e) {
					Log.e("Cybenex", "CallService onChatReceived", e);
				}
			}
			mCallbacks.finishBroadcast();
		} else {
			// show notifications; with no contact to chat with (an anonymous sender not fetched
			// yet) it opens the start
			Intent intent = new Intent(this, fromContact != null ? Chat_.class : StartActivity_.class);
			intent.putExtra("thisUser", fromContact);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
			// replaced by the newest sender's.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Anonymous senders have no contact; fall back to their jid
			String title = fromContact != null ? fromContact.getFirstName() : from;
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notif)
					.setContentTitle(title).setContentText(content).setContentIntent(pIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// One fixed id means each new message replaces the previous notification instead of
			// adding another.
			int NOTIFICATION_ID = 0;
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;

		}
		try {
			// The previous message's player is released before a new one is made.
			if (mMessagePlayer != null)
				mMessagePlayer.release();
			mMessagePlayer = new MediaPlayer();
			String messageRingtone = "android.resource://com.cybenex.prace/raw/receive_message";
			Uri messageSoundUri = Uri.parse(messageRingtone);
			mMessagePlayer.setDataSource(getApplicationContext(), messageSoundUri);

			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// A muted notification stream skips playback, but the vibration below still runs.
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				mMessagePlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mMessagePlayer.prepare();
				mMessagePlayer.start();
			}

		} catch (Exception e) {
			Log.e("Cybenex", "Cannot play ringtone", e);
		}

		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
	}

	@Override
	public synchronized void handleArchiveChatMessage(String jsonArchive) {
		int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onArchiveChatMessage(jsonArchive);
			} catch (Exception e) {
				Log.e("Cybenex", "CallService onChatReceived", e);
			}
		}
		mCallbacks.finishBroadcast();
	}

	private void stopMissedCall() {
		if (mIncomingHandler != null) {
			// Passing null removes every pending callback on this handler, including the
			// missed-call timeout.
			mIncomingHandler.removeCallbacksAndMessages(null);
			mIncomingHandler = null;
		}
		stopRingtone();
	}

	/**
	 * Releases the client only once, but always marks the state CLOSED. Clearing jid and password
	 * forces a new exchange on the next connect.
	 */
	public void release() {
		if (client != null) {
			client.release();
			client = null;
			password = null;
			jid = null;
		}
		state = XmppState.CLOSED;
	}

	/**
	 * Calls from bound processes arrive on binder threads, not the main thread.
	 */
	private final ICallService.Stub mBinder = new ICallService.Stub() {
		@Override
		public void registerCallback(ICallServiceCallback cb) {
			// Null listeners are ignored rather than passed to the list.
			if (cb != null)
				mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(ICallServiceCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}

		// Replays every stored presence to each client. An exception stops the remaining entries
		// for that client only. Callers may be on any thread (CallClient.getInstance from a
		// background task), so this holds the service's lock like every other broadcast: a
		// RemoteCallbackList takes one broadcast at a time.
		@Override
		public void refreshPresence() {
			synchronized (CallService.this) {
				int N = mCallbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						Enumeration<String> en = mPresences.keys();
						while (en.hasMoreElements()) {
							String jid = en.nextElement();
							ContactPresence cp = mPresences.get(jid);
							mCallbacks.getBroadcastItem(i).onPresenceChange(jid, cp.name, cp.presence.value(), cp.status);
						}

					} catch (Exception e) {
						Log.e("Cybenex", "VideoCall onPresenceChange", e);
					}
				}
				mCallbacks.finishBroadcast();
			}
		}

		@Override
		public void resetPassword() {
			password = null;
		}
	};
}
