/*
 * Subclass of GalleryService that supplies its dependencies and runs updateGallery off the calling
 * thread. getInstance_ builds one shared instance on the first call, bound to the application
 * context, and wires the login token and REST client singletons into it. The overriding
 * updateGallery hands the parent's synchronized load to BackgroundExecutor and returns at once.
 */
package com.cybenex.prace.api;

import android.content.Context;

import com.cybenex.prace.model.GalleryPage;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GalleryService_
    extends GalleryService
{

    private Context context_;
    private static GalleryService_ instance_;

    private GalleryService_(Context context) {
        context_ = context;
    }

    public static GalleryService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is taken out while the instance is built and put back
            // afterwards, leaving the caller's notifier as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Application context rather than the caller's, so the shared instance does not hold
            // an activity.
            instance_ = new GalleryService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mLoginTokenService = LoginTokenService_.getInstance_(context_);
        mRestClient = RestClientWrapper_.getInstance_(context_);
    }

    @Override
    public void updateGallery(final com.cybenex.prace.model.GalleryPage.FilterOption filterOption, final String withCybenexId, final GalleryPage galleryPage) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GalleryService_.super.updateGallery(filterOption, withCybenexId, galleryPage);
                } catch (Throwable e) {
                    // A failure in the background load goes to the default uncaught exception
                    // handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
