/*
 * Shows the comment thread of one Sharing in a bottom-stacked list. newInstance stores the Sharing
 * in the fragment arguments under "sharing", and onCreate reads it back. initView, run after views
 * are bound, builds a ChatAdapter for the current user and the sharing author's contact, then
 * fills it with the sharing's comments.
 */
package com.cybenex.prace;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.cybenex.prace.adapter.ChatAdapter;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Sharing;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.sharingcomments_layout)
public class CommentsFragment extends Fragment {

    @ViewById (R.id.sharingcomment_listview)
    protected ListView mSharingCommentsListView;
    private Sharing mSharing;
    private ChatAdapter mChatAdapter;

    public static Fragment newInstance(Context context, Sharing sharing) {
        Bundle b = new Bundle();
        b.putSerializable("sharing", sharing);
        // Instantiating the generated CommentsFragment_ class lets the AndroidAnnotations view
        // binding and @AfterViews call run.
        return Fragment.instantiate(context, CommentsFragment_.class.getName(), b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // mSharing stays null when the fragment was created without arguments.
        mSharing = getArguments() != null ? (Sharing) getArguments().getSerializable("sharing") : null;
    }

    @AfterViews
    protected  void initView(){
        mSharingCommentsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mSharingCommentsListView.setStackFromBottom(true);
        CybenexManager cybenexManager = CybenexManager.getInstance();
        // The contact passed is the sharing's author, looked up by its Cybenex id.
        mChatAdapter = new ChatAdapter(getActivity(), cybenexManager.getUserInfo(),
                cybenexManager.getProfilePictures().getMedium(),
                cybenexManager.getContact(mSharing.getCybenexId()));
        // The sharing's comments replace the adapter's contents before it is attached to the list.
        mChatAdapter.set(mSharing.getComments());
        mSharingCommentsListView.setAdapter(mChatAdapter);
    }
}
