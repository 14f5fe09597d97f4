/*
 * Subclass that makes HistoryService one shared instance on the application context, wires in the
 * REST client and login token singletons, and runs loadHistory on BackgroundExecutor. Because
 * loadHistory then returns at once, a caller of getHistory gets the current cache and learns of
 * the new one only through onChange.
 */
package com.cybenex.prace.api;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HistoryService_
    extends HistoryService
{

    private Context context_;
    private static HistoryService_ instance_;

    private HistoryService_(Context context) {
        context_ = context;
    }

    public static HistoryService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Application context, so the shared instance does not keep the caller's activity
            // alive.
            instance_ = new HistoryService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mRestClient = RestClientWrapper_.getInstance_(context_);
        mLoginTokenService = LoginTokenService_.getInstance_(context_);
    }

    @Override
    public void loadHistory() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    HistoryService_.super.loadHistory();
                } catch (Throwable e) {
                    // A failure in the background fetch goes to the default uncaught exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
