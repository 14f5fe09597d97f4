/*
 * Caches the user's history fetched from the REST client and notifies listeners after each
 * successful fetch. getHistory returns the cache and starts a fetch when it is empty. clear
 * empties the cache so that the next getHistory fetches again. mIsQuerying makes a load that
 * arrives while another runs return without doing anything.
 */
package com.cybenex.prace.api;

import android.util.Log;

import com.cybenex.prace.model.History;

import java.util.Collection;
import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class HistoryService {

        private static final String TAG = HistoryService.class.getName();

        @Bean
        RestClientWrapper mRestClient;
        @Bean
        LoginTokenService mLoginTokenService;

        /**
         * True only while a fetch runs; read and written by unboxing.
         */
        private Boolean mIsQuerying = false;
        private final Collection<HistoryListener> mListeners = new CopyOnWriteArrayList<HistoryListener>();

        /**
         * Null means never loaded or cleared.
         */
        private History mHistory = null;

        public interface HistoryListener extends EventListener {
                public void onChange();
        }

        public void clear() {
                mHistory = null;
        }

        public void addHistoryListener(HistoryListener listener) {
                mListeners.add(listener);
        }

        public boolean removeHistoryListener(HistoryListener listener) {
                return mListeners.remove(listener);
        }

        /**
         * Returns without waiting when the cache is empty, so it yields null until the fetch ends
         * and onChange runs.
         */
        public History getHistory() {
                if (mHistory == null) {
                        loadHistory();
                }
                return mHistory;
        }


        @Background
        public void loadHistory() {
                Log.d(TAG, "loadHistory");
                // A load requested while one runs is dropped, not queued.
                if (!mIsQuerying) {
                        mIsQuerying = true;
                        final Response response = mRestClient.history(mLoginTokenService.get());
                        // Assigned before the error check, so a failed fetch also overwrites the
                        // cache with whatever data the response carries.
                        mHistory = response.getDataAs(History.class);
                        // Reset before notifying, so a listener may start another load from
                        // onChange. A failed load notifies nobody: each listener would ask for the
                        // missing history again at once, failing again, without end.
                        mIsQuerying = false;
                        if (response.hasErrors())
                                return;
                        for (final HistoryListener listener : mListeners) {
                                try {
                                        listener.onChange();
                                } catch (Exception e) {
                                        Log.e(TAG, "Error when calling onChange", e);
                                }
                        }
                }
        }

}
