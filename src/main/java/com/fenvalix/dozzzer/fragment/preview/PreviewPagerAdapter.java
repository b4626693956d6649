/*
 * Feeds a pager from a list of PreviewPage objects. Each position gets a new PreviewPageFragment
 * with its page in the arguments.
 */
package com.fenvalix.dozzzer.fragment.preview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class PreviewPagerAdapter extends FragmentStatePagerAdapter {

	private List<PreviewPage> pages;

	public PreviewPagerAdapter(FragmentManager fm, List<PreviewPage> pages) {
		super(fm);
		this.pages = pages;
	}

	public List<PreviewPage> getPages() {
		return pages;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built on each call. Since the page travels in the arguments bundle, a
		// fragment the state adapter recreates still finds it.
		Fragment f = new PreviewPageFragment();
		Bundle args = new Bundle();
		args.putSerializable("page", pages.get(position));
		f.setArguments(args);
		return  f;
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
