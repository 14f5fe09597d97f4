/*
 * Keeps the login token in the app's preferences and checks it with the server. getGeneralInfo
 * sends the stored token to checkLogin and returns the account info on success. An empty token
 * returns null without a request, and a rejected token wipes the preferences and returns null.
 * disconnect unregisters push messaging when registered, then wipes the same preferences.
 */
package com.cybenex.prace.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.google.android.gcm.GCMRegistrar;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class LoginTokenService {

        @App
        CybenexManager cybenexManager;

        @Pref
        CybenexPrefs_ cybenexPrefs;

        @RootContext
        Context context;

        @Bean
        RestClientWrapper restClient;

        public String get() {
                return cybenexPrefs.loginToken().get();
        }

        /**
         * Overwrites any token saved before.
         */
        public void save(String loginToken) {
                Log.i("Cybenex", "Saving login token ");
                cybenexPrefs.loginToken().put(loginToken);
        }

        /**
         * Wipes every CybenexPrefs value, not only the token.
         */
        public void clear() {
                cybenexPrefs.clear();
        }

        public GeneralInfo getGeneralInfo() {
                GeneralInfo generalInfo = null;
                String loginToken = get();
                // Null or empty both count as logged out, and no request is sent.
                if (TextUtils.isEmpty(loginToken)) {
                        Log.i("Cybenex", "No loginToken found");
                } else {
                        Log.i("Cybenex", "Login token found : ");
                        Response response = restClient.checkLogin(loginToken);
                        if (response.hasErrors()) {
                                Log.e("Cybenex", "Invalid login token");
                                Log.e("Cybenex", response.getErrorLabel());
                                // The rejected token is wiped along with the other preferences, so
                                // the next call returns null without a request.
                                clear();
                        } else {
                                Log.i("Cybenex", "Login token valid !");
                                generalInfo = response.getDataAs(GeneralInfo.class);
                        }
                }
                return generalInfo;
        }

        public void disconnect() {
                // unregister is called only when registered; the preferences are cleared either
                // way.
                if (GCMRegistrar.isRegistered(cybenexManager)) {
                        GCMRegistrar.unregister(cybenexManager);
                }

                clear();
        }
}
