/*
 * Builds the ordered list of tour pages for AbstractPreviewFragment. Text comes from string
 * resources, and each page is paired with colours, an SVG asset and an entry animation. The first
 * page passes -1 as its animation, so its image is never hidden.
 */
package com.fenvalix.dozzzer.fragment.preview;

import android.content.Context;
import android.os.Build;

import com.fenvalix.dozzzer.R;

import java.util.ArrayList;
import java.util.List;

public class TourFragment extends AbstractPreviewFragment {

	@Override
	public int getLayout() {
		return R.layout.fragment_preview;
	}

	@Override
	public List<PreviewPage> getPages(Context c) {
		List<PreviewPage> pages = new ArrayList<>();
		pages.add(new PreviewPage(r(c, R.string.app_name_long), r(c, R.string.notification), R.color.tint, R.color.tint_dark, "logo.svg", -1));
		pages.add(new PreviewPage(r(c, R.string.t1_title), r(c, R.string.t1), R.color.t1, R.color.t1a, "t1.svg" , R.anim.slide_up_slow));
		// The test is strictly greater than LOLLIPOP, so only API 22 and up get this page. API 19
		// lists four pages, API 20–21 five, and API 22 and up six.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			pages.add(new PreviewPage(r(c, R.string.t5_title), r(c, R.string.t5), R.color.purple, R.color.t2, "t4.svg", R.anim.shake_right));
		}
		pages.add(new PreviewPage(r(c, R.string.t3_title), r(c, R.string.t3), R.color.red_dark, R.color.tint, "t3.svg", R.anim.rotate));
		pages.add(new PreviewPage(r(c, R.string.t2_title), r(c, R.string.t2), R.color.t2, R.color.t2a, "t2.svg", R.anim.shake));
		// Strictly greater than KITKAT, so this page appears from API 20.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			pages.add(new PreviewPage(r(c, R.string.t4_title), r(c, R.string.t4), R.color.t0, R.color.tint_dark, "t5.svg", R.anim.scale_max));
		}
		return pages;
	}

	private String r(Context context, int resource) {
		return context.getString(resource);
	}

	/**
	 * Formatting variant that passes args to getString.
	 */
	private String r(Context context, int resource, Object... args) {
		return context.getString(resource, args);
	}
}
