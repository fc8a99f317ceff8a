package com.fenrevel.videoeditingkit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** The main screen's two pages: ids 1 to 12 on page 0, ids 13 to 21 on page 1. */
public class TabPagerAdapter extends FragmentPagerAdapter {
	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return TabFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return 2;
	}
}
