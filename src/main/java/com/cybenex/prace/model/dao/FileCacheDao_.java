/*
 * Builds and holds the single FileCacheDao instance, tied to the application context so that no
 * activity is retained.
 */
package com.cybenex.prace.model.dao;

import android.content.Context;

import com.cybenex.prace.storage.DbAdapter_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileCacheDao_ extends FileCacheDao {

    private static FileCacheDao_ instance_;
    private Context context_;

    private FileCacheDao_(Context context) {
        context_ = context;
    }

    /**
     * The first call builds the instance and suppresses the view-change notifier during setup,
     * then restores it. Later calls return the same object and ignore their context.
     */
    public static FileCacheDao_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FileCacheDao_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Assigns the adapter first, because afterInject opens the database through it.
     */
    private void init_() {
        dbAdapter = DbAdapter_.getInstance_(context_);
        afterInject();
    }

}
