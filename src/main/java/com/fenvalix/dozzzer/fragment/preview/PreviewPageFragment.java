/*
 * Shows one tour page. The view is filled from the PreviewPage in the arguments, and its SVG asset
 * is rendered off the main thread into a square bitmap sized by screen class. Pages with an
 * animation start with the image hidden. setUserVisibleHint shows and animates the image when the
 * page becomes visible and hides it when the page leaves, so the animation replays on each visit.
 * animateFirst plays a fixed rotation on the image.
 */
package com.fenvalix.dozzzer.fragment.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.Environment;
import com.fenvalix.dozzzer.R;

public class PreviewPageFragment extends Fragment {

	private PreviewPage page;
	boolean firstShow = false;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_preview_page, container, false);
		// The arguments must hold a PreviewPage under "page", as PreviewPagerAdapter.getItem
		// stores it.
		page = (PreviewPage) getArguments().getSerializable("page");
		// INVISIBLE keeps the image's layout space, and it is the state setUserVisibleHint checks
		// before animating.
		if (page.anim > 0) {
			v.findViewById(R.id.image).setVisibility(View.INVISIBLE);
		}
		((TextView) v.findViewById(R.id.title)).setText(page.title);
		// -1 means no resource, so the layout's own background stays.
		if (page.backgroundResource > -1) {
			v.findViewById(R.id.background).setBackgroundResource(page.backgroundResource);
		}
		if (page.bottomBackgroundResource > -1) {
			v.findViewById(R.id.bottom).setBackgroundResource(page.bottomBackgroundResource);
		}
		((TextView) v.findViewById(R.id.text)).setText(Html.fromHtml(page.text));
		final Context context = v.getContext();
		if (page.svgAsset != null) {
			// Loading and rendering run in doInBackground. onPreExecute and onPostExecute run on
			// the main thread, where they show the progress view, then hide it and set the image.
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					v.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				}

				@Override
				protected Bitmap doInBackground(Void... params) {
					try {
						SVG svg = SVG.getFromAsset(context.getAssets(), page.svgAsset);
						int size = 1024;
						// Side of the square bitmap: 360 on Gingerbread or older or on small
						// screens, 640 on normal, 800 on large, otherwise 1024.
						int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
						if (Environment.isGingerOrLess()) {
							size = 360;
						} else {
							if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
								size = 360;
							} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
								size = 640;
							} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
								size = 800;
							}
						}
						// When getDocumentWidth returns -1, nothing is drawn and the method
						// returns null.
						if (svg.getDocumentWidth() != -1) {
							// Document has size
							svg.setDocumentViewBox(0, 0, 1200, 1200);
							svg.setDocumentHeight("100%");
							svg.setDocumentWidth("100%");
							Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

							Canvas bmcanvas = new Canvas(bitmap);
							svg.renderToCanvas(bmcanvas);
							return bitmap;
						}
					} catch (Exception e) {
						// Load or render errors are logged, and the method then returns null.
						Logger.logSevere(e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Bitmap b) {
					// A null bitmap leaves the image empty.
					v.findViewById(R.id.progress).setVisibility(View.GONE);
					((ImageView) v.findViewById(R.id.image)).setImageBitmap(b);
				}
			}.execute();
		} else {
			// Pages without an SVG drop the bottom area entirely.
			v.findViewById(R.id.bottom).setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before the view exists, hence the null checks. The image is animated
		// only while still INVISIBLE, that is, hidden by onCreateView or by a previous swipe away.
		if (isVisibleToUser) {
			if (getView() != null && getView().findViewById(R.id.image) != null && getView().findViewById(R.id.image).getVisibility() == View.INVISIBLE) {
				animate(getView());
			}
		} else {
			// Hiding the image when the page leaves lets the animation replay on the next visit.
			if (getView() != null && getView().findViewById(R.id.image) != null) {
				getView().findViewById(R.id.image).setVisibility(View.INVISIBLE);
			}
		}
	}


	private void animate(View view) {
		// With anim at 0 or below, the image is only made visible, with no animation.
		if (page.anim > 0 && view != null && view.findViewById(R.id.image) != null) {
			view.findViewById(R.id.image).setVisibility(View.VISIBLE);
			view.findViewById(R.id.image).startAnimation(AnimationUtils.loadAnimation(getActivity(), page.anim));
		} else {
			Logger.logInfo("Animate view null");
			view.findViewById(R.id.image).setVisibility(View.VISIBLE);
		}
	}

	public void refresh() {

	}

	/**
	 * Uses R.anim.rotate rather than page.anim, and does nothing while the view is not yet
	 * created.
	 */
	public void animateFirst() {
		Logger.logInfo("Animate first" + getView() );
	    if (getView() != null) {
			getView().findViewById(R.id.image).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.image).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
	    }
	}
}
