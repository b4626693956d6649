/*
 * Installs three fake packages and saves org.mike as excluded, then opens ExcludeActivity and
 * waits, idling the main looper, until its list gets an adapter. It checks that the progress view
 * hides and that excluded apps come first and checked, with the rest ordered by label and Zulu
 * last. It also checks that taps toggle the checks, and that stopping the activity saves the new
 * exclusion set and stops then starts DozeService.
 */
package com.fenvalix.dozzzer.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.service.DozeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExcludeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
        // The packages are installed out of label order, so the expected order can only come from
        // the activity's sorting.
        install("org.zulu", "Zulu");
        install("org.alpha", "Alpha");
        install("org.mike", "Mike");
        AppContext.initAll(RuntimeEnvironment.getApplication());
        // org.mike starts excluded, so it should be listed first and checked.
        AppContext.settings().saveExcludedList(new HashSet<>(Collections.singleton("org.mike")));
    }

    @Test
    public void listsExcludedFirstTogglesAndSavesOnStop() throws Exception {
        ActivityController<ExcludeActivity> controller = Robolectric.buildActivity(ExcludeActivity.class).setup();
        ListView list = controller.get().findViewById(android.R.id.list);
        // Waits up to 100 × 50 ms for the list to be filled.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.progress).getVisibility());
        assertEquals("Mike", list.getItemAtPosition(0).toString());
        assertTrue(list.isItemChecked(0));
        assertEquals("Alpha", list.getItemAtPosition(1).toString());
        assertFalse(list.isItemChecked(1));
        // The list may hold more packages than the three installed here, so Zulu's position is
        // searched for, and it must be the last one.
        int zulu = 1;
        while (!"Zulu".equals(list.getItemAtPosition(zulu).toString())) zulu++;
        assertEquals(list.getCount() - 1, zulu);

        // Tapping position 0 unchecks Mike and tapping position 1 checks Alpha, which leaves
        // {org.alpha} as the expected set.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Earlier service starts are cleared, so the next one recorded comes from stopping the
        // activity.
        app.clearStartedServices();
        // Saving and the service restart happen when the activity stops.
        controller.pause().stop();
        assertEquals(new HashSet<>(Arrays.asList("org.alpha")), AppContext.settings().getExcludedList());
        assertEquals(DozeService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(DozeService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    /**
     * nonLocalizedLabel is what the package manager returns as the app's label, which the list
     * shows.
     */
    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
