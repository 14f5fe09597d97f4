/*
 * Subclass that sets the root context, builds the API client and moves onConnected onto
 * BackgroundExecutor. getInstance_ returns a new object on every call. rebind swaps in another
 * context and runs init again, which builds a new GoogleApiClient in place of the old one.
 */
package com.cybenex.prace.api;

import android.content.Context;
import android.os.Bundle;

import org.androidannotations.api.BackgroundExecutor;

public final class GooglePlusService_
    extends GooglePlusService
{

    private Context context_;

    private GooglePlusService_(Context context) {
        context_ = context;
        init_();
    }

    public static GooglePlusService_ getInstance_(Context context) {
        return new GooglePlusService_(context);
    }

    private void init_() {
        mContext = context_;
        init();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void onConnected(final Bundle bundle) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GooglePlusService_.super.onConnected(bundle);
                } catch (Throwable e) {
                    // A failure in the background token fetch goes to the default uncaught
                    // exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
