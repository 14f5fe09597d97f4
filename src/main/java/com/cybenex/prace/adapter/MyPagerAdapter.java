/*
 * Serves a fixed list of fragments to a ViewPager, where the page index is the list index.
 */
package com.cybenex.prace.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager, one per fragment of the given list, in list order.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The list is stored as given, not copied, and getCount and getItem read it on every call.
	 */
	private final List<Fragment> mFragments;

	public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
