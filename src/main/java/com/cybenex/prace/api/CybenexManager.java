/*
 * Holds the app-wide state for one signed-in user and drives every way of signing in: password,
 * Facebook and Google Plus, plus linking Facebook or Google as contact gateways once signed in.
 * Each successful path passes the server response through hasBeenLogged to setGeneralInfo, which
 * stores the login token and ids, builds the profile pictures, starts the background contact and
 * favorites loads and tells the LoginListener; setGeneralInfo(null) logs out and restarts the
 * process at the login screen. Contacts live in mContacts with indexes by jid and by cybenexId,
 * anonymous contacts in a separate list, and OnLoadedContactListeners hear of reloads and
 * removals. setActivity and setLoginListener are expected before a social login, since its
 * callbacks use both.
 */
package com.cybenex.prace.api;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cybenex.prace.LoginActivity_;
import com.cybenex.prace.R;
import com.cybenex.prace.api.call.CallClient;
import com.cybenex.prace.listener.LoginListener;
import com.cybenex.prace.manager.CybenexContactsManager;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.model.ContactsInfoRequest;
import com.cybenex.prace.model.ContactsInfoResponse;
import com.cybenex.prace.model.Credentials;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.model.PictureProfiles;
import com.cybenex.prace.model.Strings;
import com.cybenex.prace.model.SubscribeRequest;
import com.cybenex.prace.model.SubscribeResponse;
import com.cybenex.prace.model.UserInfo;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.ImageHelper;
import com.cybenex.rtcclient.Presence;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.web.client.RestClientException;

@EApplication
public class CybenexManager extends Application implements GooglePlusService.OnGoogleConnectedListener{

    private final static String TAG = "CybenexManager";

	/**
	 * Set in onCreate, so getInstance returns null until the platform has created the application
	 * object.
	 */
	private static CybenexManager mCybenexManager = null;

    @Bean
    GooglePlusService mGooglePlusService;

    @Bean
    CybenexContactsManager mCybenexContactsManager;

    @Bean
    ImageHelper mImageHelper;

    @Bean
    RestClientWrapper mRestClient;

    @Bean
    LoginTokenService mLoginTokenService;

    @Bean
    TimelineService mTimeline;

    @Bean
    HistoryService mHistory;

    @Bean
    GalleryService mGallery;

    /**
     * Typed preferences holding the signed-in user's cybenexId and jabberId; both are written on
     * login and set to null on logout.
     */
    @Pref
    CybenexPrefs_ mCybenexPrefs;

    // active user's general info
    // if not available, user is not logged or it's a new user
    private GeneralInfo mGeneralInfo;

    /**
     * Built by setProfilePictures after login; before that getProfilePictures falls back to
     * defaults.
     */
    private PictureProfiles mPictureProfiles;
    private Contacts mContacts;

    /**
     * Favorite ids from the server; loadFavorites only adds to it, so repeated loads merge into
     * one set.
     */
    private HashSet<String> mFavoritesContacts;

    private Activity mActivity;

    private LoginListener mLoginListener;

    /**
     * Contacts met through anonymous jids, filled by getAnonymousInfo and kept apart from
     * mContacts.
     */
    private Contacts mAnonymous;

    private HashMap<String, Contact> mAnonymousPerJabberId; // keyed by jid
    private HashMap<String, Contact> mContactPerCybenexId;
    /**
     * Index over mContacts by jid, extended by addContactsByJid, also before the first load.
     */
    private HashMap<String, Contact> mContactPerJabberId = new HashMap<String, Contact>();

    /**
     * Source of the latest login or token-store attempt: "cybenex", "facebook" or "google", passed
     * on to the listener on success.
     */
    private String mFrom;

    /**
     * Reads the package's versionName and versionCode, caches them in the fields below and returns
     * them as "name / code", such as "2.1 / 14". If the package lookup fails, the previous values
     * are returned, "Unknown Version / 0" on a first call.
     */
    public String getAppVersionName() {
        try {
            mAppVersionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            mAppVersionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception Version Name: " + e.getLocalizedMessage());
        }
        return mAppVersionName + " / " + mAppVersionCode;
    }

    private String mAppVersionName = "Unknown Version";
     private int mAppVersionCode = 0;

    public static CybenexManager getInstance() {
		return mCybenexManager;
	}

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
	}

	/**
	 * Creates each tracker lazily on first request and caches it in mTrackers, so later calls
	 * return the same Tracker; synchronized so two threads cannot both create one.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker = null;
			if (trackerId == TrackerName.APP_TRACKER) {
				tracker = analytics.newTracker(R.xml.app_tracker);
			}
			else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				tracker = analytics.newTracker("UA-XXXXXXXX-X");
			} else {
                tracker = analytics.newTracker(R.xml.app_tracker);
            }
			mTrackers.put(trackerId, tracker);

		}

		return mTrackers.get(trackerId);
	}

    /**
     * A null eventCategory sends a screen-view hit for currentScreen; otherwise it sends an event
     * hit. A null eventValue is sent as 0.
     */
    public void sendDataEvents (String currentScreen, String eventCategory, String eventAction, String eventLabel, Long eventValue) {

        Tracker googleTracker = getTracker(TrackerName.APP_TRACKER);
        googleTracker.setScreenName(currentScreen);
        if (eventCategory == null) {
            googleTracker.send(new HitBuilders.AppViewBuilder().build());
        } else {
            // Send the Event
            googleTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(eventCategory)
                    .setAction(eventAction)
                    .setLabel(eventLabel)
                    .setValue(eventValue != null ? eventValue.longValue() : 0)
                    .build());
        }
    }

    /**
     * A null registerType logs a bare event; otherwise the type is attached as the
     * registration-method parameter.
     */
    public void sendFacebookEvents(Context context, String eventName, String registerType) {
        if (registerType == null) {
            AppEventsLogger.newLogger(context).logEvent(eventName);
        } else {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            Bundle parameters = new Bundle();
            parameters.putString("fb_registration_method", registerType);
            logger.logEvent(eventName, parameters);

        }
    }

    /**
     * Opens a Facebook session asking for the email permission; on success the access token goes
     * to the background doFbLogin, and the local session is closed at once because only the server
     * keeps using the token.
     */
    public void facebookLogin() {
        Session.OpenRequest request = new Session.OpenRequest(mActivity);
        request.setPermissions(Arrays.asList("email"));

        request.setCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // The token string is read before closeAndClearTokenInformation, so doFbLogin
                // still receives it after the session is cleared.
                if (state.isOpened()) {
                    String token = session.getAccessToken();
                    CybenexManager.this.doFbLogin(token);
                    session.closeAndClearTokenInformation();
                } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)){
                    session.closeAndClearTokenInformation();
                    mLoginListener.loginFailed("Facebook");
                    Session.setActiveSession(null);
                }
                else if (state.equals(SessionState.OPENING)) {
                    session.getAccessToken();
                }
            }
        });

        // With allowLoginUI true, openActiveSession always installs and opens a new session, so
        // the returned value is not needed here.
        openActiveSession(mActivity, true, request);
    }

    /**
     * Same flow as facebookLogin, but asks for publish_actions and, once the session is open,
     * stores the Facebook token against the current login token instead of signing in.
     */
    public void facebookConnectGateway() {
        Session.OpenRequest request = new Session.OpenRequest(mActivity);
        request.setPermissions(Arrays.asList("publish_actions"));

        request.setCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (state.isOpened()) {
                    String loginToken = mLoginTokenService.get();
                    String fbToken = session.getAccessToken();
                    // The gateway flag is set as soon as the session opens, before the background
                    // token store starts; a failed store clears it.
                    mFacebookGateway = true;
                    CybenexManager.this.storeFbToken(loginToken, fbToken);
                } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)){
                    session.closeAndClearTokenInformation();
                    mLoginListener.loginFailed("Facebook");
                    Session.setActiveSession(null);
                }
                else if (state.equals(SessionState.OPENING)) {
                    session.getAccessToken();
                }

            }
        });

        openActiveSession(mActivity, true, request);
    }

    public boolean isFacebookGatewayConnected() {
        return mFacebookGateway;
    }

    /**
     * With an open active session it is closed and cleared. With none, a new session is created
     * and cleared so that token data cached on the device is also removed. In both cases the
     * gateway flag is reset and Facebook gateway contacts are dropped.
     */
    public void facebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (null != session) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
                Session.setActiveSession(null);
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
        mFacebookGateway = false;
        removeGatewayContact("facebook");
    }

    /**
     * Removes matching contacts from mContacts through the iterator, so the list is never changed
     * under a running loop, then notifies every contact listener as after a load.
     */
    public void removeGatewayContact(String suffix) {
        Contacts contacts = getContacts();
        Iterator<Contact> it = contacts.iterator();
        Contact contact;
        while (it.hasNext()) {
            contact = it.next();
            // Only gateway contacts are removed: those without a cybenexId whose jid contains the
            // suffix, such as "facebook" or "google".
            if ((contact.getCybenexId() == null) && (contact.getJabberId().contains(suffix))) {
                it.remove();
            }
        }

        // update listener
        for (OnLoadedContactListener listener : onLoadedContactListeners) {
            listener.contactLoaded();
        }
    }

    /**
     * The result arrives asynchronously through onGoogleConnected or onGoogleConnectionFailed.
     */
    public void googlePlusLogin() {
        mGooglePlusService.connect();
    }

    public boolean isGoogleConnected() {
        return mGooglePlusService.isConnected();
    }

    public boolean isGoogleGatewayConnected() {
        return mGoogleGateway;
    }

    public void googlePlusLogout() {
        mGooglePlusService.disconnect();
        mGoogleGateway = false;
        removeGatewayContact("google");
    }

    /**
     * Runs the REST login on the caller's thread; on success the whole setGeneralInfo sequence
     * also runs on that thread.
     */
    public void cybenexLogin(Credentials credentials) {
        mFrom = "cybenex";
        Response res = mRestClient.login(credentials);
        if (res.hasErrors()) {
            Log.e("LOGIN ERROR: ", res.getErrorLabel().toString());
            mLoginListener.loginFailed(res.getErrorLabel().toString());
        } else {
            hasBeenLogged(res, mFrom);
        }
    }

    /**
     * Returns null only when allowLoginUI is false and no cached token was loaded; otherwise the
     * new session becomes the active one and is opened for publishing with the given request.
     */
    private static Session openActiveSession(Context context, boolean allowLoginUI,
                                             Session.OpenRequest openRequest) {
        Session session = new Session.Builder(context).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForPublish(openRequest);
            return session;
        }
        return null;
    }

    /**
     * Runs in the background with the Facebook token; a successful response follows the same
     * hasBeenLogged path as the other logins.
     */
    @Background
    void doFbLogin(String token) {
        mFrom = "facebook";
        try {
            Response res = mRestClient.facebookLogin(token);

            if (res.hasErrors()) {
                Log.e("Cybenex", "Facebook error");
            } else {
                hasBeenLogged(res, mFrom);
                return;
            }
        } catch (RestClientException e) {
            Log.e("Cybenex", "Facebook error");
        }
        // A refused token or a failed request is told to the listener, as for Google.
        if (null != mLoginListener) {
            mLoginListener.loginFailed("Facebook");
        }
    }

    /**
     * Gateway flags; when both are true, loadContacts skips the server fetch and only re-sorts and
     * re-indexes the current list.
     */
    private Boolean mGoogleGateway = false;
    private Boolean mFacebookGateway = false;

    /**
     * Runs in the background; a successful store goes through hasBeenLogged, so the returned
     * general info replaces the current one and contacts are reloaded.
     */
    @Background
    void storeFbToken(String loginToken, String fbToken) {
        mFrom = "facebook";
        try {
            Response res = mRestClient.storeFbToken(loginToken, fbToken);

            if (res.hasErrors()) {
                Log.e("Cybenex", "Facebook storeToken error");
            } else {
                hasBeenLogged(res, mFrom);
                return;
            }
        } catch (RestClientException e) {
            Log.e("Cybenex", "storeToken error");
        }
        // A refused token or a failed request leaves the gateway unlinked, and is told to the
        // listener, as in doFbLogin.
        mFacebookGateway = false;
        if (null != mLoginListener) {
            mLoginListener.loginFailed("Facebook");
        }
    }

    /**
     * Called once Google Plus has a token. The mode is chosen by mGeneralInfo: null means nobody
     * is signed in, so the token signs in; otherwise it is stored as a gateway for the current
     * login token.
     */
    @Override
    public void onGoogleConnected(String token) {
        Log.d("Cybenex", "onGoogleConnected");
        String loginToken = mLoginTokenService.get();
        mFrom = "google";

        try {
            Response res;
            // en mode login
            if (mGeneralInfo == null) {
                res = mRestClient.googleLogin(token);
            } else {
                // en mode Gateway
                mGoogleGateway = true;
                res = mRestClient.storeGToken(loginToken, token);
            }

            if (!res.hasErrors()) {
                hasBeenLogged(res, mFrom);
                return;
            } else {
                Log.d("Cybenex", "onGoogleConnectionFailed");
            }
        } catch (RestClientException e) {
            Log.d("Cybenex", "onGoogleConnectionFailed");
        }
        // erreur, on prévient le listener
        if (null != mLoginListener) {
            mLoginListener.loginFailed("Google");
        }
    }

    @Override
    public void onGoogleConnectionFailed() {
        Log.d("Cybenex", "onGoogleConnectionFailed");
        // on prévient le listener
        if (null != mLoginListener) {
            mLoginListener.loginFailed("Google");
        }
    }

    public String getFrom(){
        return mFrom;
    }

    /**
     * A response without GeneralInfo data is ignored, and in that case the listener is not told
     * either.
     */
    private void hasBeenLogged(Response res, String from) {
        GeneralInfo generalInformations = res.getDataAs(GeneralInfo.class);
        if (generalInformations != null) {
            setGeneralInfo(generalInformations, from);
        }
    }

    /**
     * Becomes true after the first successful setGeneralInfo; hasDataLoaded requires it.
     */
    private Boolean mLogged = false;

    /**
     * Null means logout: analytics and Facebook logout events are sent, the stored ids, login
     * token, timeline and call session are cleared, an alarm starts the login screen 50 ms later,
     * and the process exits, so the app returns in a fresh process. A non-null info runs the login
     * sequence below.
     */
    public void setGeneralInfo(GeneralInfo info, String from) {
        mGeneralInfo = info;
        if ( mGeneralInfo == null ) {
            // clear some important data before app restart
            sendDataEvents("Login", "logout",null, null, null);
            sendFacebookEvents(this, "Logout", null);

            mCybenexPrefs.cybenexId().put(null);
            mCybenexPrefs.jabberId().put(null);
            mLoginTokenService.disconnect();
            mTimeline.clear();
            CallClient callClient = CallClient.getInstance();
            callClient.logout();
            Intent restartIntent = new Intent(this, LoginActivity_.class);
            int pendingIntentId = 123456;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so only one restart is scheduled.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentId, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, pendingIntent);
            System.exit(0);
        }

        String loginToken = mGeneralInfo.getLoginToken();
        // The token is saved before loadContacts and loadFavorites, which read it through
        // mLoginTokenService.get().
        mLoginTokenService.save(loginToken);
        mCybenexPrefs.cybenexId().put(mGeneralInfo.getUserInfo().getCybenexId());
        mCybenexPrefs.jabberId().put(mGeneralInfo.getUserInfo().getJabberId());
		setProfilePictures();
        // loadContacts runs in the background, so the listener below can be told of success before
        // contacts arrive; OnLoadedContactListener reports their arrival.
        loadContacts();
        if (null != mLoginListener) {
            mLoginListener.loginSucceeded(mGeneralInfo, from);
        }
        mLogged = true;
            // GCMRegistrar.checkDevice throws UnsupportedOperationException on devices without GCM
            // support; catching it here keeps the login itself successful.
            try {
                GCMRegistration();
            } catch (UnsupportedOperationException e) {
                Log.w(TAG, "GCM not supported");
            }

	}

    /**
     * Registers with GCM only when no registration id is stored yet, which GCMRegistrar reports as
     * an empty string.
     */
    private void GCMRegistration() {
        final String GCM_PROJECT_ID = "YOUR_GCM_SENDER_ID";

         // Make sure the device has the proper dependencies and device support.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            Log.i(TAG, "GCM registering");
            GCMRegistrar.register(this, GCM_PROJECT_ID );
        } else {
            Log.i(TAG, "GCM Already registered");
        }
    }

	/**
	 * Has no effect while nobody is signed in.
	 */
	public void updateUserInfo(UserInfo userInfo) {
		if (mGeneralInfo != null) {
			mGeneralInfo.setUserInfo(userInfo);
		}
	}

    private void setDefaultProfilePicture() {
        setDefaultProfilePicture(mPictureProfiles);
    }

    /**
     * Fills all four sizes of the given profile from the bundled default drawables and returns the
     * same object, so callers can use it in one expression.
     */
    private PictureProfiles setDefaultProfilePicture(PictureProfiles pictureProfile) {
        pictureProfile.setXlarge(BitmapFactory.decodeResource(getResources(),
                R.drawable.profile_picture_default_xlarge));
        pictureProfile.setLarge(BitmapFactory.decodeResource(getResources(),
                R.drawable.profile_picture_default_large));
        pictureProfile.setMedium(BitmapFactory.decodeResource(getResources(),
                R.drawable.profile_picture_default_medium));
        pictureProfile.setThumbnail(BitmapFactory.decodeResource(getResources(),
                R.drawable.profile_picture_default_thumbnail));
        return pictureProfile;
    }

    /**
     * Load or create profile pictures.
     */
    private void setProfilePictures() {
        // A fresh PictureProfiles is built on each call. If any of the four downloads throws
        // IOException, all four sizes are reset to the defaults rather than keeping a mix of
        // loaded and missing images.
        if(mGeneralInfo == null) {
            Log.e(TAG, "setProfilePictures error : no general info");
        } else {
            mPictureProfiles = new PictureProfiles();
            if (mGeneralInfo.getPictureUrls().isDefaultPicture()) {
                setDefaultProfilePicture();
            } else {
                try {
                    mPictureProfiles.setXlarge(mImageHelper.getBitmap(mGeneralInfo.getPictureUrls().getXlarge()));
                    mPictureProfiles.setLarge(mImageHelper.getBitmap(mGeneralInfo.getPictureUrls().getLarge()));
                    mPictureProfiles.setMedium(mImageHelper.getBitmap(mGeneralInfo.getPictureUrls().getMedium()));
                    mPictureProfiles.setThumbnail(mImageHelper.getBitmap(mGeneralInfo.getPictureUrls().getThumbnail()));
                } catch (IOException e) {
                    Log.e(TAG, "Unable to load user profile picture", e);
                    setDefaultProfilePicture();
                }
            }
        }
    }

	/**
	 * Before login this builds a new default set on every call; it is not stored in
	 * mPictureProfiles.
	 */
	public PictureProfiles getProfilePictures() {
        return mPictureProfiles != null ? mPictureProfiles : setDefaultProfilePicture(new PictureProfiles());
	}

    public CybenexManager setLoginListener(LoginListener listener) {
        mLoginListener = listener;
        return this;
    }

    /**
     * Both the Facebook session requests and GooglePlusService need an Activity, so this must be
     * called before facebookLogin, facebookConnectGateway or googlePlusLogin.
     */
    public CybenexManager setActivity(Activity activity) {
        mActivity = activity;
        mGooglePlusService.setActivity(activity);
        return this;
    }

    private List<OnLoadedContactListener> onLoadedContactListeners = new ArrayList<OnLoadedContactListener>();

    /**
     * Load or create contacts.
     */
    @Background
    public void loadContacts() {
        // unless both gateways are active, contacts are fetched from the server
        if (!(mFacebookGateway && mGoogleGateway)) {
            // On an error, listeners get onError and the indexes keep their earlier contents; the
            // list is not changed.
            Response res = mRestClient.contacts(mLoginTokenService.get());

            if (res.hasErrors()) {
                Log.e(TAG, "Error during loadContacts: " + res.getErrorLabel());
                for (OnLoadedContactListener listener : onLoadedContactListeners) {
                    listener.onError(res.getErrorLabel());
                }
                return;
            }
            // The same mContacts object receives the new data, so references obtained earlier
            // through getContacts still point at the current list.
            mContacts.replaceAll(res.getDataAs(Contacts.class));
        }

        // Runs in both modes, so a list extended by addContactsByJid is also sorted and re-indexed
        // when the server fetch is skipped.
        Collections.sort(mContacts);

        // Both indexes are rebuilt from scratch on every load. For duplicate keys the later
        // contact wins, and all contacts without a cybenexId share the single null key.
        mContactPerCybenexId = new HashMap<String, Contact>(mContacts.size());
        mContactPerJabberId = new HashMap<String, Contact>(mContacts.size());

        for (Contact ct : mContacts) {
            mContactPerCybenexId.put(ct.getCybenexId(), ct);
            mContactPerJabberId.put(ct.getJabberId(), ct);
        }

        // loadFavorites is itself @Background, so favorites may arrive after listeners have been
        // told that contacts are loaded.
        loadFavorites();
        // Called for its effect of obtaining the shared CallClient once contacts are known; the
        // instance itself is not kept here.
        CallClient.getInstance();

        for (OnLoadedContactListener listener : onLoadedContactListeners) {
            listener.contactLoaded();
        }
    }

    public Contacts getContacts() {
        return mContacts;
    }

    /**
     * Splits the name at its first space: "Ann Marie Lee" gives first name "Ann" and last name "
     * Marie Lee", with the space kept; a name with no space becomes the first name and the last
     * name is empty. A null name adds nothing. The new contact starts offline.
     */
    public void addContactsByJid(String contactJid, String contactName) {
        if(contactName != null) {
            int indexOfFirstSpace = contactName.indexOf(" ");
            String firstName = indexOfFirstSpace < 0 ? contactName : contactName.substring(0, indexOfFirstSpace);
            String lastName = indexOfFirstSpace < 0 ? "" : contactName.substring(indexOfFirstSpace);
            Contact contact = new Contact();
            contact.setJabberId(contactJid);
            contact.setPresence(Presence.OFFLINE);
            contact.setFirstName(firstName);
            contact.setLastName(lastName);
            // The contact is indexed by jid only. It has no cybenexId, so getContact cannot find
            // it.
            mContacts.add(contact);
            mContactPerJabberId.put(contactJid, contact);
        }
    }

    /**
     * TextUtils.equals also matches two nulls, so a null id removes every contact without a
     * cybenexId. The indexes are not rebuilt here; listeners are notified as after a load.
     */
    public void deleteContactByCybenexId(String id) {
        Contacts contacts = getContacts();
        Iterator<Contact> it = contacts.iterator();
        Contact contact;
        while (it.hasNext()) {
            contact = it.next();
            if (TextUtils.equals(contact.getCybenexId(), id)) {
                it.remove();
            }
        }

        // update listener
        for (OnLoadedContactListener listener : onLoadedContactListeners) {
            listener.contactLoaded();
        }
    }


    /**
     * Load or create favorites.
     */
    @Background
    public void loadFavorites() {

        // Uses the token stored by setGeneralInfo; an error is only logged, and the set keeps its
        // earlier entries.
        Response res = mRestClient.favorites(mLoginTokenService.get());

        if (res.hasErrors()) {
            Log.e(TAG, "Error during loadFavorites: " + res.getErrorLabel());
        } else {
            mFavoritesContacts.addAll(res.getDataAs(Strings.class));
        }
    }

    public HashSet<String> getFavoritesContacts() {
        return mFavoritesContacts;
    }

    public UserInfo getUserInfo() {
        return mGeneralInfo != null ? mGeneralInfo.getUserInfo() : null;
    }

    public GeneralInfo getGeneralInfo() {
        return mGeneralInfo;
    }

    /**
     * Creates the shared lists before any other use; the injected beans and preferences are
     * available from here on.
     */
    @Override
    public void onCreate(){
        super.onCreate();

        mCybenexManager = this;
        mContacts = new Contacts();
        mFavoritesContacts = new HashSet<String>();
        mAnonymous = new Contacts();
    }

    /**
     * Forwards activity results to the active Facebook session so that a login started from
     * mActivity can complete; it does nothing when there is no session.
     */
    public void ActivityResult(int requestCode, int resultCode, Intent data) {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

    /**
     * True only once user info exists, the cybenexId index has been built by a completed
     * loadContacts and a login has succeeded.
     */
    public boolean hasDataLoaded() {
        return (getUserInfo() != null && mContactPerCybenexId != null && mLogged == true);
    }

    public Contacts getAnonymous() {
        return mAnonymous;
    }

    private Contact getAnonymousByJid(String jabberId) {
        Log.d(TAG, "getAnonymousByJid, jid = " + jabberId);
        return mAnonymousPerJabberId == null ? null : mAnonymousPerJabberId.get(jabberId);
    }

    /**
     * Asks the server about a single jid in the background. Returned contacts are appended to
     * mAnonymous, the list is sorted and its jid index rebuilt, and the contact whose jid matches
     * cjid takes the given presence. Errors are only logged, so nothing is notified in that case.
     */
    @Background
    public void getAnonymousInfo(String cjid, Presence presence) {
        ContactsInfoRequest req = new ContactsInfoRequest();
        req.addJid(cjid);

        ContactsInfoResponse res = mRestClient.contactsInfo(mLoginTokenService.get(), req);

        if(res.hasErrors()) {
            Log.d(TAG, "Error during setAnonymous: " + res.getErrorMessage());
        } else {
            ArrayList<Contact> c = res.getContactInfos();
            if(c != null) {
                mAnonymous.addAll(c);
                Collections.sort(mAnonymous);

                mAnonymousPerJabberId = new HashMap<String, Contact>(mAnonymous.size());

                for (Contact ct : mAnonymous) {
                    if (ct.getJabberId().equals(cjid))
                        ct.setPresence(presence);
                    mAnonymousPerJabberId.put(ct.getJabberId(), ct);
                }
                mAnonymous.notifyContentChanged();
            }
        }
    }

    /**
     * A known anonymous jid only has its presence updated and observers notified; an unknown one
     * triggers the background fetch, which applies the presence on arrival.
     */
    public void setAnonymous(String cjid, Presence presence) {
        Log.d(TAG, "setAnonymous, jid = " + cjid);
        Contact anon = getAnonymousByJid(cjid);
        if(anon != null) {
            anon.setPresence(presence);
            mAnonymous.notifyContentChanged();
        } else {
            getAnonymousInfo(cjid, presence);
        }
    }

    /**
     * Returns null until the first loadContacts completes, since the cybenexId index does not
     * exist before that.
     */
    public Contact getContact(String cybenexId) {
        Log.d(TAG, "getContact, cybenexId = " + cybenexId);
        return mContactPerCybenexId == null ? null : mContactPerCybenexId.get(cybenexId);
    }

    /**
     * This map starts empty and is only ever replaced by a new map, so it is never null; an
     * unknown jid gives null.
     */
    private Contact getCybenexContactByJid(String jabberId) {
        Log.d(TAG, "getCybenexContactByJid, jid = " + jabberId);
        return mContactPerJabberId == null ? null : mContactPerJabberId.get(jabberId);
    }

    /**
     * Drops any resource part after the first slash, so "name@host/phone" is looked up as
     * "name@host". The bare jid then chooses the anonymous index or the main index; there is no
     * fallback from one to the other.
     */
    public Contact getContactByJid(String fullCjid) {
        Log.d(TAG, "getContactByJid, jid = " + fullCjid);

        if(fullCjid == null) return null;

        String cjid = fullCjid.split("/")[0];
        Log.d(TAG, "getContactByJid, contactJid = " + cjid);
        if(contactIsAnonym(cjid)) {
            Log.d(TAG, "contact Anonyme !");
            return CybenexManager.getInstance().getAnonymousByJid(cjid);
        }

        Log.d(TAG, "contact Cybenex !");
        return CybenexManager.getInstance().getCybenexContactByJid(cjid);
    }

    /**
     * True when the jid contains either of the two gateway host names.
     */
    public boolean contactFromGateway(String cjid) {
        return ((cjid.contains("facebook.jabber.app.example")) ||
                (cjid.contains("googleplus.jabber.app.example")));
    }

    /**
     * Case-insensitive; the suffix must appear after at least one character, since a match at
     * index 0 gives false.
     */
    public boolean contactIsAnonym(String cjid) {
        return cjid.toLowerCase().indexOf("_anonymous@jabber.app.example") > 0;
    }

    /**
     * Reads the wallpaper choice from the private "CybenexSettings" preferences, defaulting to 1.
     * Values 1 to 5 pick a background; any other value leaves the window background as it is.
     */
    public void changeBackground(Activity activity) {
        SharedPreferences prefs = CybenexManager.this.getSharedPreferences("CybenexSettings", MODE_PRIVATE);
        int bId = prefs.getInt("wallpaper", 1);

        // set background from the wallpaper setting
        switch(bId) {
            case 1:
                activity.getWindow().setBackgroundDrawableResource(R.drawable.home_background);
                break;
            case 2:
                activity.getWindow().setBackgroundDrawableResource(R.drawable.home_background2);
                break;
            case 3:
                activity.getWindow().setBackgroundDrawableResource(R.drawable.home_background3);
                break;
            case 4:
                activity.getWindow().setBackgroundDrawableResource(R.drawable.home_background4);
                break;
            case 5:
                activity.getWindow().setBackgroundDrawableResource(R.drawable.home_background5);
                break;
        }
    }

    /**
     * Sends the registration on the caller's thread. The picture argument is a file path whose
     * content is sent as a base64 JPEG data URI; if encoding fails, registration goes ahead
     * without a picture. Any exception from the request makes this return null, so callers must
     * handle a null result.
     */
    public SubscribeResponse cybenexRegister(String picture,
                                            String firstname,
                                            String lastname,
                                            String email,
                                            String passwd
                                            ) {

        SubscribeRequest req = new SubscribeRequest();
        req.setFirstName(firstname);
        req.setLastName(lastname);
        req.setEmail(email);
        req.setPassword(passwd);
        if (picture != null) {
            try {
                String profilePicture = "data:image/jpeg;base64," + AndroidUtils.encodeBase64(new File(picture));
                req.setProfilePicture(profilePicture);
            } catch(Exception e) {
                Log.e(TAG, "doRegister: exception during encodeBase64", e);
            }
            String loggedPicture = req.getProfilePicture();
            if (loggedPicture != null) {
                // Logs at most the first 100 characters, since the data URI can be very long.
                Log.d(TAG, "profile picture = " + loggedPicture.substring(0, Math.min(100, loggedPicture.length())));
            }
        }

        SubscribeResponse res = null;

        try {
            res = mRestClient.subscribe(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * contactLoaded is called after each successful load and after removals; onError only when
     * loadContacts gets a server error. Calls from loadContacts come from a background thread.
     */
    public interface OnLoadedContactListener {
        public void contactLoaded();
        public void onError(String errorLabel);
    }

    public void addOnContactLoadedListener(OnLoadedContactListener listener) {
        onLoadedContactListeners.add(listener);
    }

    public void removeOnContactLoadedListener(OnLoadedContactListener listener) {
        onLoadedContactListeners.remove(listener);
    }

    /**
     * Field initializers run when the object is constructed, so this map exists before any
     * getTracker call even though it is declared last.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

}
