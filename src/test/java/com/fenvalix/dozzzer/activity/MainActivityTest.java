/*
 * Robolectric tests drive MainActivity through its play button, navigation drawer and dialogs, and
 * check what the activity leaves behind: values in shared settings, entries in the application's
 * started and stopped service queues, and activities it starts. Every test begins from setUp.
 * setUp resets the app, makes VPN preparation report that no consent screen is needed, and then
 * builds a fully set-up activity. tearDown clears that prepared result, which is static shadow
 * state. Each getNext... call on a shadow removes one recorded entry, so assertions must read the
 * queues in the order the activity filled them.
 */
package com.fenvalix.dozzzer.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.domain.Mode;
import com.fenvalix.dozzzer.service.DozeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * Records the service intents the application starts and stops, read one entry at a time by
     * the tests.
     */
    private ShadowApplication shadowApp;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the application is fetched and the activity is built, so onCreate sees
        // whatever state the reset establishes.
        AppReset.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // A null prepare result stands for consent already given, so the service, which is enabled
        // by default, can start straight from creation without a consent request.
        ShadowVpnService.setPrepareResult(null);
        // setup() takes the activity through create, start and resume to visible, so any service
        // start issued at creation is already queued when a test begins.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ShadowVpnService.reset();
    }

    @Test
    public void buttonTurnsDozingOffAndOnThroughVpnConsent() {
        // enabled by default: started at creation, consent already given
        assertService(shadowApp.getNextStartedService());
        // While dozing is on, the background is an animation rather than a static drawable.
        assertTrue(((ImageView) main.findViewById(R.id.bg)).getBackground() instanceof AnimationDrawable);
        assertEquals(main.getString(R.string.notification), title());

        // With consent already given, the first click turns dozing off: the setting is cleared,
        // DozeService is stopped, and the still background, play icon and not-running title are
        // shown.
        main.findViewById(R.id.button).performClick();
        assertFalse(AppContext.settings().isEnabled());
        assertService(shadowApp.getNextStoppedService());
        assertEquals(R.drawable.bg_0, shadowOf(((ImageView) main.findViewById(R.id.bg)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) main.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.not_running), title());

        Intent consent = new Intent("consent");
        // A non-null prepare result means the system still needs the user's consent, so the next
        // click must ask for it instead of starting the service.
        ShadowVpnService.setPrepareResult(consent);
        main.findViewById(R.id.button).performClick();
        assertTrue(AppContext.settings().isEnabled());
        assertEquals(R.drawable.ic_stop, shadowOf(((ImageView) main.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
        // The setting and the stop icon flip at once, but the service waits for the consent
        // result.
        assertNull(shadowApp.getNextStartedService());
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("consent", asked.getAction());

        // A cancelled consent starts nothing; only RESULT_OK for the same request starts
        // DozeService.
        shadowOf(main).receiveResult(asked, AppCompatActivity.RESULT_CANCELED, null);
        assertNull(shadowApp.getNextStartedService());
        shadowOf(main).receiveResult(asked, AppCompatActivity.RESULT_OK, null);
        assertService(shadowApp.getNextStartedService());
    }

    @Test
    public void disabledServiceStaysOffWhenTheAppOpens() {
        AppContext.settings().setEnabled(false);
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // Drops the start issued by the activity built in setUp, so only the second activity's
        // behaviour is measured.
        shadowApp.clearStartedServices();
        // With dozing disabled and consent still pending, opening the app neither starts the
        // service nor asks for consent.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void modeItemsStoreTheModeRestartAndCheck() {
        NavigationView nav = main.findViewById(R.id.nav);
        // A fresh install checks the normal mode.
        assertEquals(R.id.menu_normal, nav.getCheckedItem().getItemId());
        shadowApp.clearStartedServices();
        // Each row pairs a drawer item with the mode number it stores, for example menu_eager
        // stores 2. The order eager, lazy, normal changes the mode at every step and ends on the
        // default.
        int[][] items = {{R.id.menu_eager, 2}, {R.id.menu_lazy, 0}, {R.id.menu_normal, 1}};
        for (int[] item : items) {
            nav.getMenu().performIdentifierAction(item[0], 0);
            assertEquals(item[1], AppContext.settings().getMode());
            assertEquals(item[0], Mode.getMode(item[1]).getMenuRes());
            assertEquals(item[0], nav.getCheckedItem().getItemId());
            // Every mode change restarts the service, so one stop and one start are queued per
            // item.
            assertService(shadowApp.getNextStoppedService());
            assertService(shadowApp.getNextStartedService());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        NavigationView nav = main.findViewById(R.id.nav);
        // Each drawer item is paired with the activity it opens, compared by class name.
        Object[][] screens = {{R.id.menu_settings, SettingsActivity.class}, {R.id.menu_vpn, VpnActivity.class},
                {R.id.menu_exclude, ExcludeActivity.class}, {R.id.menu_about, TourActivity.class}};
        for (Object[] screen : screens) {
            nav.getMenu().performIdentifierAction((Integer) screen[0], 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }
        assertTrue(nav.getMenu().findItem(R.id.menu_vpn).isEnabled());

        nav.getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        nav.getMenu().performIdentifierAction(R.id.menu_rate, 0);
        assertEquals("market://details?id=com.fenvalix.dozzzer", shadowOf(main).getNextStartedActivity().getDataString());

        nav.getMenu().performIdentifierAction(R.id.menu_contact, 0);
        // The contact item wraps the mail intent inside EXTRA_INTENT, so the address is read from
        // the inner intent.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        nav.getMenu().performIdentifierAction(R.id.menu_bug, 0);
        Dialog bug = ShadowDialog.getLatestDialog();
        assertTrue(bug.isShowing());
        bug.dismiss();

        nav.getMenu().performIdentifierAction(R.id.menu_donate, 0);
        AlertDialog donate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.donate_message), shadowOf(donate).getMessage());
        donate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An AlertDialog delivers its button callback through a message on the main looper, so the
        // looper is idled before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://play.google.com/"));
    }

    @Test
    public void vpnScreenHasItsToolbarAndTintedStatusBar() {
        VpnActivity vpn = Robolectric.buildActivity(VpnActivity.class).setup().get();
        assertEquals(vpn.getString(R.string.vpn), ((Toolbar) vpn.findViewById(R.id.toolbar)).getTitle());
        // Checks one bit of the window flags: the status bar is translucent so the toolbar colour
        // shows behind it.
        assertTrue((vpn.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        // The toolbar's home item finishes the screen.
        shadowOf(vpn).clickMenuItem(android.R.id.home);
        assertTrue(vpn.isFinishing());
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Matches by component class name only; the action is not checked, and a null intent fails
     * with an exception.
     */
    private static void assertService(Intent intent) {
        assertEquals(DozeService.class.getName(), intent.getComponent().getClassName());
    }
}
