/*
 * Robolectric tests for Dozer, run through the shadowed WifiManager and the radio state kept in
 * AppContext settings. doze switches wifi off and saves the earlier radio state, and a second doze
 * does not overwrite it; undoze turns back on only what that state recorded, then clears it. Each
 * step uses a new Dozer, so the saved settings carry state between calls.
 */
package com.fenvalix.dozzzer.service;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DozerTest {

    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        // App state is reset before AppContext is set up against the Robolectric application, so
        // each test starts from the same settings.
        AppReset.reset();
        app = RuntimeEnvironment.getApplication();
        AppContext.initRemote(app);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void radioDozeTurnsWifiOffAndBackOn() {
        // Wifi starts on, so doze has something to save and undoze has something to restore.
        wifi.setWifiEnabled(true);
        new Dozer(app, false).doze();
        assertFalse(wifi.isWifiEnabled());
        assertTrue(AppContext.settings().getLastRadioState().isWifi());

        // a second doze keeps the state saved before the first
        new Dozer(app, false).doze();
        assertTrue(AppContext.settings().getLastRadioState().isWifi());

        new Dozer(app, false).undoze();
        assertTrue(wifi.isWifiEnabled());
        assertNull(AppContext.settings().getLastRadioState());
    }

    @Test
    public void undozeRestoresOnlyWhatWasOn() {
        wifi.setWifiEnabled(false);
        new Dozer(app, false).doze();
        assertEquals("false;true;false", AppContext.settings().getLastRadioState().toString());
        new Dozer(app, false).undoze();
        // Wifi was off before the doze, so undoze leaves it off.
        assertFalse(wifi.isWifiEnabled());

        // nothing saved: nothing is turned on
        new Dozer(app, false).undoze();
        assertFalse(wifi.isWifiEnabled());
    }
}
