/*
 * Builds and holds the single ContactDao instance, tied to the application context so that no
 * activity is retained.
 */
package com.cybenex.prace.model.dao;

import android.content.Context;

import com.cybenex.prace.storage.DbAdapter_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactDao_
        extends ContactDao {

    private static ContactDao_ instance_;
    private Context context_;

    private ContactDao_(Context context) {
        context_ = context;
    }

    /**
     * The first call builds the instance, swaps out the view-change notifier while it is set up,
     * and then restores it. Later calls return the same object, and their context argument is
     * ignored.
     */
    public static ContactDao_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ContactDao_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * dbAdapter must be set before afterInject, which opens the database through it.
     */
    private void init_() {
        dbAdapter = DbAdapter_.getInstance_(context_);
        afterInject();
    }

}
