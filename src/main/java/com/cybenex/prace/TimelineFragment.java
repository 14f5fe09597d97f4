/*
 * Shows a list of timeline events, with a loader panel while data is awaited and an empty-state
 * panel when nothing arrives. Once views are bound, the fragment gives the injected timeline
 * service the host activity's contact (or null), then builds an adapter over that service and the
 * list. On the first launch the loader is shown. The adapter later calls OnData on the UI thread,
 * which hides the loader and shows either the list or the empty panel. A tap opens a document
 * screen for events that have a file type, and a friendship screen for all others.
 */
package com.cybenex.prace;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cybenex.prace.adapter.TimelineAdapter;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.TimelineService;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Timeline;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.timeline_fragment)
public class TimelineFragment extends Fragment implements TimelineAdapter.TimelineAdapterCallbacks {
    private static final String TAG = TimelineFragment.class.getName();

    TimelineAdapter mAdapter;

    @Bean
    protected TimelineService mTimeline;
    @ViewById(R.id.timeline_listview)
    ListView mTimeLineListView;

    @ViewById(R.id.main_view)
    protected RelativeLayout mMainView;
    @ViewById(R.id.loader)
    protected RelativeLayout mLoader;
    @ViewById(R.id.empty_list)
    protected RelativeLayout mEmptyView;

    /**
     * Cleared once the loader has been shown or the fragment is destroyed, so a later view rebuild
     * on the same instance skips the loader.
     */
    private boolean mIsFirstLaunch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CybenexManager.getInstance().getTracker(CybenexManager.TrackerName.APP_TRACKER);
    }

    @AfterViews
    public void afterViews() {
        // create adapter
        if ( getActivity() instanceof TimelineActivity) {
            // Only a TimelineActivity host supplies a contact; any other host leaves the service
            // with null.
            mTimeline.setContact( ((TimelineActivity)getActivity()).getContact() );
        } else mTimeline.setContact( null );

        mAdapter = new TimelineAdapter(getActivity(), this, mTimeline, mTimeLineListView);

        mTimeLineListView.setAdapter(mAdapter);

        if (mIsFirstLaunch) {
            displayLoader();
        }
    }

    private void displayLoader() {
        mIsFirstLaunch = false;
        mLoader.setVisibility(View.VISIBLE);
        mMainView.setVisibility(View.GONE);
    }

    private void updateLoader(){

        mLoader.setVisibility(View.GONE);
        // Both panels read the same isEmpty result, so exactly one of the list and empty panels
        // ends up visible.
        mMainView.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);


    }

    @ItemClick
    public void timeline_listviewItemClicked(int position) {
        // The position indexes straight into the service's event list, which relies on the adapter
        // listing those events in the same order with no extra rows.
        Timeline.Event event = mTimeline.getTimeline().getEvents().getContent().get(position);
        Contact user = CybenexManager.getInstance().getContact(event.getCybenexId());
        if ( event.getFileType() != null ) {
            // document
            Intent intent = new Intent(getActivity(), DocumentDetailActivity_.class);
            intent.putExtra("com.cybenex.prace.DocumentDetailActivity.Media", String.valueOf(event.getParameters().get("media")));
            startActivity(intent);
        } else { // friendship
            Intent intent = new Intent(getActivity(), Friendship_.class);
            intent.putExtra("thisEvent", event);
            intent.putExtra("theAuthor", user);
            startActivity(intent);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        CybenexManager.getInstance().sendDataEvents("Timeline", null, null, null, null);

    }

    @Override
    public void onDestroy() {
        mIsFirstLaunch = false;
        // Detaches the adapter so the list no longer holds it while the fragment goes away.
        mTimeLineListView.setAdapter(null);
        super.onDestroy();

    }

    @Override
    @UiThread
    public void OnData() {
        updateLoader();
    }
}
