/*
 * Tests the first-use tour. The pager has six pages, and the first page draws its image after
 * rendering in the background. The next button advances until the agree button replaces it, and
 * agree clears the first-use flag, closes the tour and opens MainActivity. A launch after first
 * use skips straight to MainActivity, and a tour opened with EXTRA_FORCE only closes itself.
 */
package com.fenvalix.dozzzer.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
    }

    @Test
    public void firstLaunchWalksTheTourAndAgreeOpensMain() throws Exception {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        ViewPager pager = tour.findViewById(R.id.viewpager);
        // Six pages, so five clicks of next move from index 0 to the last index, 5.
        assertEquals(6, pager.getAdapter().getCount());
        ImageView image = waitForImage(tour);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);

        assertEquals(View.GONE, tour.findViewById(R.id.agree).getVisibility());
        for (int i = 0; i < 5; i++) {
            tour.findViewById(R.id.next).performClick();
            // Lets anything the click posts to the main looper run before the next click.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.agree).getVisibility());
        assertEquals(View.GONE, tour.findViewById(R.id.next).getVisibility());

        tour.findViewById(R.id.agree).performClick();
        assertFalse(AppContext.settings().isFirstUse());
        assertTrue(tour.isFinishing());
        Intent next = shadowOf(tour).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // a second launch goes straight on
        ActivityController<TourActivity> again = Robolectric.buildActivity(TourActivity.class).setup();
        // First use is already over, so the activity finishes during setup and forwards to
        // MainActivity.
        assertTrue(again.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedTourOnlyCloses() {
        // Initialised here because the flag is written before any activity is built.
        AppContext.initAll(org.robolectric.RuntimeEnvironment.getApplication());
        AppContext.settings().setFirstUse(false);
        Intent forced = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TourActivity.class).putExtra(TourActivity.EXTRA_FORCE, true);
        // EXTRA_FORCE keeps the tour open even though first use is over.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, forced).setup().get();
        assertFalse(tour.isFinishing());
        tour.findViewById(R.id.agree).performClick();
        assertTrue(tour.isFinishing());
        // Closing a forced tour starts no other screen.
        assertNull(shadowOf(tour).getNextStartedActivity());
    }

    /** The page renders its SVG on a background thread and posts the bitmap back. */
    private static ImageView waitForImage(TourActivity tour) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds. The main looper is idled each round so a
        // posted bitmap gets applied.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            ImageView image = tour.findViewById(R.id.image);
            // The image view may not exist yet, and its drawable stays null until the rendered
            // bitmap arrives.
            if (image != null && image.getDrawable() != null) return image;
            Thread.sleep(50);
        }
        throw new AssertionError("no SVG rendered");
    }
}
