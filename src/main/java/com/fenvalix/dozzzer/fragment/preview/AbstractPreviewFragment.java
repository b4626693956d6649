/*
 * Subclasses supply a layout that holds a ViewPager and the list of pages to show. onCreateView
 * inflates that layout, finds the pager and gives it a PreviewPagerAdapter built over the child
 * fragment manager.
 */
package com.fenvalix.dozzzer.fragment.preview;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvalix.dozzzer.R;

import java.util.List;

/**
 * Inflates getLayout() and pages through getPages() on its R.id.viewpager.
 */
public abstract class AbstractPreviewFragment extends Fragment {

	public abstract int getLayout();

	public abstract List<PreviewPage> getPages(Context c);

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the container adds the returned view itself.
		View v = inflater.inflate(getLayout(), container, false);
		// If getLayout() lacks R.id.viewpager, findViewById returns null and the next line throws.
		ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
		// getPages is called again each time the view is created, with the inflater's context.
		pager.setAdapter(new PreviewPagerAdapter(getChildFragmentManager(), getPages(inflater.getContext())));
		return v;
	}
}
