package com.cybenex.prace.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cybenex.prace.CommentsFragment;
import com.cybenex.prace.model.Sharing;

import java.util.ArrayList;
import java.util.List;

/**
 * One comments page per sharing, in list order.
 */
public class SharingAdapter extends FragmentStatePagerAdapter {

	private Context mContext;
	private List<Sharing> mSharings;	

	public SharingAdapter(Context context, FragmentManager fragmentManager) {
		super(fragmentManager);
		mSharings = new ArrayList<Sharing>();
		mContext = context;
	}
	
    /////////////////////////////////////////////////////////////////////
    // FragmentStatePagerAdapter implementation
    /////////////////////////////////////////////////////////////////////
	
	@Override
	public Fragment getItem(int position) {
		// FragmentStatePagerAdapter drops a page's fragment when the page goes, so this runs each
		// time a page is built and the page shows the sharing now at its position.
		return CommentsFragment.newInstance(mContext, mSharings.get(position));
	}

	@Override
	public int getCount() {
		return mSharings.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Each notifyDataSetChanged then builds the pages again, so a comment just added to a
		// sharing, or the sharings given to set(), show in the pages.
		return POSITION_NONE;
	}
	
	public void add(Sharing sharing) {
		mSharings.add(sharing);
		notifyDataSetChanged();
	}

	public void set(List<Sharing> sharings) {
		// Keeps the given list itself. A later add() changes the caller's list too.
		mSharings = sharings;
		notifyDataSetChanged();
	}
	
}
