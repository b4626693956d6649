/*
 * Tests StartReceiver's effect on DozeService. Boot, unlock, package replacement and charger
 * unplugging start the service only while it is enabled, plugging in the charger stops it, and the
 * sleep-tracking start and stop actions switch dozing off and back on. setUp resets the app,
 * initialises the remote context and keeps the Settings it provides. broadcast() checks that the
 * manifest routes each intent to StartReceiver, calls onReceive itself and idles the main looper,
 * so posted work has run before the queues are read.
 */
package com.fenvalix.dozzzer.receiver;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.context.Settings;
import com.fenvalix.dozzzer.service.DozeService;
import com.fenvalix.dozzzer.service.DozeVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartReceiverTest {

    private Application app;
    private ShadowApplication shadowApp;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        AppContext.initRemote(app);
        settings = AppContext.settings();
    }

    @Test
    public void systemBroadcastsStartTheEnabledServiceAndChargerStopsIt() {
        // The package-replaced intent carries this app's own package as its data URI.
        Intent[] starts = {new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_USER_PRESENT),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())),
                new Intent(Intent.ACTION_POWER_DISCONNECTED)};
        for (Intent start : starts) {
            broadcast(start);
            assertDoze(shadowApp.getNextStartedService());
        }
        // After disabling, the same four broadcasts start nothing.
        settings.setEnabled(false);
        for (Intent start : starts) {
            broadcast(start);
            assertNull(shadowApp.getNextStartedService());
        }
        // Plugging in the charger stops the service even while it is disabled.
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertDoze(shadowApp.getNextStoppedService());
    }

    @Test
    public void sleepTrackingForcesDozeThenReenables() {
        // Sleep start stops dozing, clears the enabled flag and marks it for re-enabling, but
        // starts nothing at once.
        broadcast(new Intent(StartReceiver.ACTION_SAS_SLEEP_START));
        assertDoze(shadowApp.getNextStoppedService());
        assertFalse(settings.isEnabled());
        assertTrue(settings.isReenabledServiceAfterSleep());
        assertNull(shadowApp.getNextStartedService());
        // Running main-looper work one second ahead delivers the delayed VPN start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DozeVpnService.ACTION_VPN_START, shadowApp.getNextStartedService().getAction());

        // The started queue holds the VPN stop first and the DozeService start second; the
        // assertions read them in that order.
        broadcast(new Intent(StartReceiver.ACTION_SAS_SLEEP_STOP));
        assertEquals(DozeVpnService.ACTION_VPN_STOP, shadowApp.getNextStartedService().getAction());
        assertTrue(settings.isEnabled());
        assertFalse(settings.isReenabledServiceAfterSleep());
        assertDoze(shadowApp.getNextStartedService());
    }

    /** The host does not deliver to manifest receivers: the manifest is asked, then the receiver. */
    private void broadcast(Intent intent) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The first resolved receiver must be StartReceiver, proving the manifest declares it for
        // this intent; get(0) throws if none is declared.
        assertEquals(StartReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new StartReceiver().onReceive(app, intent);
        ShadowLooper.idleMainLooper();
    }

    private static void assertDoze(Intent intent) {
        assertEquals(DozeService.class.getName(), intent.getComponent().getClassName());
    }
}
