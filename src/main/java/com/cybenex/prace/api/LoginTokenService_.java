/*
 * Builds the single LoginTokenService on the application context and fills in its preferences,
 * manager, context and REST client fields. The manager comes from CybenexManager_.getInstance,
 * which takes no context.
 */
package com.cybenex.prace.api;

import android.content.Context;

import com.cybenex.prace.storage.CybenexPrefs_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginTokenService_
    extends LoginTokenService
{

    private Context context_;
    private static LoginTokenService_ instance_;

    private LoginTokenService_(Context context) {
        context_ = context;
    }

    public static LoginTokenService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Application context, so the shared instance does not hold an activity.
            instance_ = new LoginTokenService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        cybenexPrefs = new CybenexPrefs_(context_);
        cybenexManager = CybenexManager_.getInstance();
        context = context_;
        restClient = RestClientWrapper_.getInstance_(context_);
    }

}
