/*
 * Handles GCM callbacks by turning each push into a status-bar notification that opens
 * StartActivity_, and by reporting registration changes to the backend. Register and unregister
 * both POST a form with app, deviceId, registrationId and cybenexId. GCMRegistrar's
 * registered-on-server flag changes only after a 2xx reply. sendRequest retries on IOException
 * with a doubling delay. cybenexPrefs is created in onCreate and is read by both backend calls.
 */
package com.cybenex.prace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.Constants;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService implements Constants {

    /**
     * Action set on every notification intent, so StartActivity_ can tell it was opened from a
     * push.
     */
    public static final String SHOW_NOTIFICATION_ACTION = "com.cybenex.prace.SHOW_GCM_MESSAGE";
    public static final String RELAY_NOTIFICATION_ACTION = "com.cybenex.prace.GCM_MESSAGE";

    /**
     * Maximum number of attempts for sending a request. After each attempt that fails with an
     * IOException the service waits before retrying, starting with {@link GCMIntentService#WAITING_NEXT_ATTEMPT} milliseconds and
     * doubling the delay each time.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * First retry delay in ms; after failed attempts 1 to 5 the sleeps are 2000, 4000, 8000, 16000
     * and 32000, and the sleep also follows the fifth failure, about 62 s in all.
     */
    private static final int WAITING_NEXT_ATTEMPT = 2000;

    CybenexPrefs_ cybenexPrefs;

    // Sender ID
    public GCMIntentService() {
        // The sender id is handed to the base service.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onCreate() {
        Log.i("Cybenex", "Starting GCM service");
        // Prefs are created before super.onCreate so they exist before any callback reads
        // cybenexPrefs.
        cybenexPrefs = new CybenexPrefs_(this);
        super.onCreate();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i("Cybenex", "Received message");
        // The "message" extra becomes both the ticker and the notification title.
        String message = intent.getStringExtra("message");

        Log.i("Cybenex", "App not in foreground, createNotification notification");
        // A notification is created for every message, whatever the log line says.
        createNotification(context, message, intent.getExtras());
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i("Cybenex", "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i("Cybenex", "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i("Cybenex", "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i("Cybenex", "Device registered");
        register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i("Cybenex", "Device unregistered");
        // The backend is called only if an earlier successful register set the server flag.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            unregister(context, registrationId);
        }
    }

    private void createNotification(Context context, String message, Bundle extras) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, StartActivity_.class);
        // Every push extra is passed on to StartActivity_; SINGLE_TOP reuses an instance already
        // at the top of the stack instead of stacking a new one.
        notificationIntent.putExtras(extras);
        notificationIntent.setAction(SHOW_NOTIFICATION_ACTION);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //generate a new notification ID at each time
        int notifId = generateNotificationId();

        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and delivers the extras of its own push.
        PendingIntent intent = PendingIntent.getActivity(this, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The launcher icon given here is replaced by ic_notif below; DEFAULT_ALL turns on the
        // default sound, vibration and lights, and AUTO_CANCEL dismisses the notification on tap.
        Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
        notification.setLatestEventInfo(this, message, context.getText(R.string.notification_text), intent);
        notification.icon = R.drawable.ic_notif;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;

        // Posting under a fresh id keeps each push as its own notification instead of replacing
        // the last one.
        notificationManager.notify(notifId, notification);
    }

    /**
     * Static, so the counter is shared by all instances within the process.
     */
    private static int notifId = 0;
    private int generateNotificationId(){
        // Seeded once from the clock, e.g. a time ending in 123456789 gives 456789, so the first
        // id is 456790 and the next 456791.
        if(notifId == 0){
            notifId = (int) (System.currentTimeMillis() % 1000000);
        }
        return ++notifId;
    }

    private boolean register(final Context context, String registrationId) {

        // The base URL comes from the "cybenex.apiUrl" system property, with a fixed default.
        HttpPost request = new HttpPost(System.getProperty("cybenex.apiUrl", "https://api.example") + "/mobile/register");

        final HttpClient client = new DefaultHttpClient();

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("app", "android"));
            nameValuePairs.add(new BasicNameValuePair("deviceId", AndroidUtils.getDeviceId(context)));
            nameValuePairs.add(new BasicNameValuePair("registrationId", registrationId));
            nameValuePairs.add(new BasicNameValuePair("cybenexId", cybenexPrefs.cybenexId().get()));

            // UrlEncodedFormEntity can throw UnsupportedEncodingException, an IOException, which
            // ends registration with false.
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (IOException ioe) {
            Log.e("Cybenex", "Failed to register. IOException", ioe);
            return false;
        }

        boolean registered = sendRequest(client, request);
        // The connection manager is shut down after the send, whether or not it succeeded.
        client.getConnectionManager().shutdown();

        if (registered) {
            // Setting this flag is what lets onUnregistered later call the backend.
            GCMRegistrar.setRegisteredOnServer(context, true);
            Log.d("Cybenex", "Register success");
            return true;
        } else {
            Log.e("Cybenex", "Failed to register");
            return false;
        }

    }

    private void unregister(final Context context, final String registrationId) {
        HttpPost request = new HttpPost(System.getProperty("cybenex.apiUrl", "https://api.example") + "/mobile/unregister");

        final HttpClient client = new DefaultHttpClient();

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("app", "android"));
            nameValuePairs.add(new BasicNameValuePair("deviceId", AndroidUtils.getDeviceId(context)));
            nameValuePairs.add(new BasicNameValuePair("registrationId", registrationId));
            nameValuePairs.add(new BasicNameValuePair("cybenexId", cybenexPrefs.cybenexId().get()));

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (IOException ioe) {
            Log.e("Cybenex", "Failed to unregister. IOException", ioe);
            return;
        }

        boolean unregistered = sendRequest(client, request);
        client.getConnectionManager().shutdown();

        if (unregistered) {
            // Clearing the flag makes later unregister callbacks skip the backend call.
            GCMRegistrar.setRegisteredOnServer(context, false);
            Log.d("Cybenex", "Unregister success");
        } else {
            Log.e("Cybenex", "Failed to unregister");
        }
    }

    /**
     * Only a 2xx response counts as success; any other status fails without a retry. Only an
     * IOException triggers a retry, and the same request is re-executed. The response body is
     * read fully, logged and closed.
     */
    private boolean sendRequest(HttpClient client, HttpPost request) {
        boolean success = false;

        long backoff = WAITING_NEXT_ATTEMPT;
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("Cybenex", "Attempt #" + i + " to send request");
            try {
                HttpResponse response = client.execute(request);

                // The whole body is read and logged before the status is checked.
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String line = "";
                while ((line = rd.readLine()) != null) {
                    Log.d("Cybenex", "HttpResponse:" + line);
                }
                rd.close();

                // Integer division checks the status class, e.g. 201/100 = 2 succeeds and 404/100
                // = 4 fails; the break means a non-2xx status is never retried.
                success = response.getStatusLine().getStatusCode() / 100 == 2;
                break;
            } catch (IOException e) {
                Log.e("Cybenex", "Failed to register on attempt " + i, e);
                try {
                    Log.d("Cybenex", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted: stop retrying.
                    Log.e("Cybenex", "Thread interrupted: abort registering remaining retries!");
                    // The interrupt flag is set again so callers can still see it, and false is
                    // returned at once.
                    Thread.currentThread().interrupt();
                    return success;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

        return success;
    }

}
