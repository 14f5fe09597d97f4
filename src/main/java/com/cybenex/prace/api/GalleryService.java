/*
 * Loads pages of gallery media from the REST client and pushes each successful result to
 * registered listeners. A caller passes filter, account and page to updateGallery, which stores
 * them in the shared Holder and, under the instance lock, runs the load that reads them back. get
 * picks one of eight client calls from which of the three options are null, and fetches the login
 * token for each call. A successful page replaces mGallery and then every listener's onChange
 * runs; a failure leaves mGallery as it was and notifies nobody.
 */
package com.cybenex.prace.api;

import android.util.Log;

import com.cybenex.prace.model.GalleryPage;
import com.cybenex.prace.model.GalleryPage.FilterOption;
import com.cybenex.prace.model.Media;

import java.util.Collection;
import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * One instance per application, so every screen shares the same page and the same listener list.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GalleryService {
        private static final String TAG = GalleryService.class.getName();

        /**
         * Copy-on-write, so a listener may add or remove listeners from inside onChange without
         * disturbing the loop that is calling it; that loop sees the list as it was when it began.
         */
        private final Collection<GalleryListener> mListeners = new CopyOnWriteArrayList<GalleryListener>();

        @Bean
        protected RestClientWrapper mRestClient;

        @Bean
        protected LoginTokenService mLoginTokenService;

        /**
         * Last page loaded without errors; null until the first success, and replaced whole on
         * each success rather than appended to.
         */
        private GalleryPage mGallery;
        /**
         * Options of the load in progress; written and read only while this object's lock is held.
         */
        private Holder mOptions = new Holder();

        private class Holder {
                FilterOption filterOption;
                GalleryPage galleryPage;
                String withCybenexId;
        }

        public interface GalleryListener extends EventListener {
                public void onChange();
        }

        public void addGalleryListener(GalleryListener listener) {
                mListeners.add(listener);
        }

        public boolean removeGalleryListener(GalleryListener listener) {
                return mListeners.remove(listener);
        }

        /**
         * Returns the page held now. When none is held, it starts the first-page load. That load
         * runs through the overriding updateGallery on a background task, so this call returns
         * null and the page arrives later through onChange.
         */
        public GalleryPage getGallery() {
                if (mGallery == null) {
                        updateGallery(null, null, null);
                }
                return mGallery;
        }

        /**
         * All three null loads the first page. A non-null galleryPage asks for the items after
         * that page. Synchronized, so each load runs with its own options, not another call's.
         */
        @Background
        public void updateGallery(FilterOption filterOption, String withCybenexId, GalleryPage galleryPage) {
                synchronized (this) {
                        mOptions.filterOption = filterOption;
                        mOptions.withCybenexId = withCybenexId;
                        mOptions.galleryPage = galleryPage;
                        updateGallery();
                }
        }

        /**
         * Reads the options the public overload just stored; called alone, it reloads with the
         * last options used. The lock is reentrant, so entering it from the outer synchronized
         * block does not deadlock.
         */
        protected synchronized void updateGallery() {
                final Response response = get(mOptions.filterOption, mOptions.withCybenexId, mOptions.galleryPage);
                if (!response.hasErrors()) {
                        // The whole previous page is replaced, so listeners reading getGallery see
                        // only the newest page.
                        mGallery = response.getDataAs(GalleryPage.class);
                        for (final GalleryListener listener : mListeners) {
                                try {
                                        listener.onChange();
                                } catch (Exception e) {
                                        Log.e(TAG, "Error when calling onChange", e);
                                }
                        }
                } else {
                        // On error the previous page stays and listeners are not called.
                        Log.e(TAG, "response error : " + response.toString());
                }
        }

        /**
         * Chooses the client call from which options are null. No page means a first load, and a
         * page means the next one. Within each, both options null is unfiltered, only filterOption
         * set filters, only withCybenexId set uses the with variant, and both set combine the two.
         */
        private Response get(FilterOption filterOption, String withCybenexId, GalleryPage galleryPage) {
                Response response;
                if (galleryPage == null) {
                        if (filterOption == null && withCybenexId == null) {
                                Log.v(TAG, "load gallery");
                                response = mRestClient.gallery(mLoginTokenService.get());
                        } else {
                                if (withCybenexId == null) {
                                        Log.v(TAG, "load gallery filterOptions=" + filterOption);
                                        response = mRestClient.galleryFilter(mLoginTokenService.get(), filterOption);
                                } else if (filterOption == null) {
                                        Log.v(TAG, "load gallery withCybenexId=" + withCybenexId);
                                        response = mRestClient.galleryWith(mLoginTokenService.get(), withCybenexId);
                                } else {
                                        Log.v(TAG, "load gallery filterOptions=" + filterOption + " with=" + withCybenexId);
                                        response = mRestClient.galleryFilterWith(mLoginTokenService.get(), filterOption, withCybenexId);
                                }
                        }
                } else {
                        // Next page: load the items older than the last one already shown
                        int last = galleryPage.getNumberOfElements() - 1;
                        Log.i(TAG, "get: show next, last=" + last + " content=" + galleryPage.getContent().size());
                        // The page must hold at least one element. For example, 20 elements give
                        // last = 19, and the id of content[19] is sent as before.
                        Media media = galleryPage.getContent().get(last);
                        // The id of the last shown item is the cursor; the server returns items
                        // older than it.
                        long before = media.getId();
                        if (filterOption == null && withCybenexId == null) {
                                Log.v(TAG, "load gallery before=" + before);
                                response = mRestClient.galleryBefore(mLoginTokenService.get(), before);
                        } else {
                                if (withCybenexId == null) {
                                        Log.v(TAG, "load gallery filterOptions=" + filterOption + " before=" + before);
                                        response = mRestClient.galleryFilterBefore(mLoginTokenService.get(), filterOption, before);
                                } else if (filterOption == null) {
                                        Log.v(TAG, "load gallery withCybenexId=" + withCybenexId);
                                        response = mRestClient.galleryWithBefore(mLoginTokenService.get(), withCybenexId, before);
                                } else {
                                        Log.v(TAG, "load gallery filterOptions=" + filterOption + " with=" + withCybenexId + " before=" + before);
                                        response = mRestClient.galleryFilterWithBefore(mLoginTokenService.get(), filterOption, withCybenexId, before);
                                }
                        }
                }
                return response;
        }
}
