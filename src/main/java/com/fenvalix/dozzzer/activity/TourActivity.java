/*
 * Intro pager shown on first use, or whenever it is started with EXTRA_FORCE from the about menu;
 * otherwise it forwards straight to MainActivity. On the last page Next gives way to Agree, which
 * clears the first-use flag. The force flag survives recreation through the saved state. When it
 * is set, closing the tour only finishes it, returning to the screen that opened it instead of
 * starting a new MainActivity.
 */
package com.fenvalix.dozzzer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.fragment.preview.PreviewPageFragment;
import com.fenvalix.dozzzer.fragment.preview.PreviewPagerAdapter;

public class TourActivity extends AppCompatActivity {

    public static final String EXTRA_FORCE = "force";

    /**
     * True when the tour was opened on demand rather than as the first run.
     */
    private boolean force = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_FORCE, force);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour);

        AppContext.initAll(getApplicationContext());

        if (savedInstanceState != null) {
            force = savedInstanceState.getBoolean(EXTRA_FORCE, false);
        }

        // The presence of the extra alone sets force; its boolean value is not read.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_FORCE)) {
            force = true;
        }

        // After first use, an unforced launch goes straight to the main screen.
        if (!AppContext.settings().isFirstUse() && !force) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return;
        }

        // The skip button is hidden, though its click handler is still set below.
        findViewById(R.id.skip).setVisibility(View.GONE);

        final ViewPager pager = ((ViewPager) findViewById(R.id.viewpager));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                PreviewPageFragment frag = (PreviewPageFragment) ((PreviewPagerAdapter) pager.getAdapter()).getItem(position);
                frag.refresh();
                // Last-page check. With 3 pages and current item 2, 3 == 2 + 1, so Agree replaces
                // Next.
                if (pager.getAdapter().getCount() == pager.getCurrentItem() + 1) {
                    findViewById(R.id.next).setVisibility(View.GONE);
                    findViewById(R.id.agree).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.next).setVisibility(View.VISIBLE);
                    findViewById(R.id.agree).setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        Handler h = new Handler();
        h.post(new Runnable() {

            @Override
            public void run() {
                // Posted so the pager is selected only after onCreate returns.
                pager.setCurrentItem(0);
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });


        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agree always ends first use, even in a forced tour, but opens MainActivity only
                // when not forced.
                AppContext.settings().setFirstUse(false);
                if (!force) startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        });

        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!force) startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
            super.onStart();

        Handler h = new Handler();
        // 500 ms after each start, the image view slides in from the right if it is present.
        // findViewById on a view returns the view itself when its id matches, so image is v.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                View v = findViewById(R.id.image);

                if (v != null) {

                    View image = v.findViewById(R.id.image);

                    Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_to_left);
                    image.startAnimation(slideIn);
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


}
