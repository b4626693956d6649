/*
 * Drives DozeService with screen, alarm, movement and battery broadcasts. The tests check the
 * DozeVpnService start and stop intents it issues, the alarms it schedules, and when it stops
 * itself. screen() sets the default display's state before sending the broadcast, so the service
 * sees a display state that matches the event. broadcast() idles the main looper so receivers run
 * before the next assertion. assertVpn removes one entry from the started queue, so every VPN
 * command must be asserted in the order it was issued.
 */
package com.fenvalix.dozzzer.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.TriggerEventListener;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.view.Display;

import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.domain.Mode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DozeServiceTest {

    private Application app;
    private ShadowApplication shadowApp;
    /**
     * Shadow of the system AlarmManager, holding the alarms the service schedules.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void screenOffCyclesSleepAndWakeInTheForeground() {
        // startCommand(0, 1) delivers a start with no flags and start id 1.
        ServiceController<DozeService> controller = Robolectric.buildService(DozeService.class).create().startCommand(0, 1);
        DozeService service = controller.get();
        assertEquals(DozeService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(DozeService.isRunning());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // a start with the screen on wakes
        assertVpn(DozeVpnService.ACTION_VPN_STOP);

        // Screen off schedules SLEEP after the normal mode's wake minutes.
        screen(Display.STATE_OFF, Intent.ACTION_SCREEN_OFF);
        assertAlarm(DozeService.ACTION_SLEEP, Mode.NORMAL.getWakeMin());

        // The alarm is simulated by broadcasting its action directly. Sleeping starts the VPN and
        // schedules WAKE after the sleep minutes.
        broadcast(new Intent(DozeService.ACTION_SLEEP));
        assertVpn(DozeVpnService.ACTION_VPN_START);
        assertAlarm(DozeService.ACTION_WAKE, Mode.NORMAL.getSleepMin());

        broadcast(new Intent(DozeService.ACTION_WAKE));
        assertVpn(DozeVpnService.ACTION_VPN_STOP);
        assertAlarm(DozeService.ACTION_SLEEP, Mode.NORMAL.getWakeMin());

        broadcast(new Intent(DozeService.ACTION_SLEEP));
        assertVpn(DozeVpnService.ACTION_VPN_START);
        ((TriggerEventListener) service.significantMovementListener).onTrigger(null);
        assertVpn(DozeVpnService.ACTION_VPN_STOP);

        screen(Display.STATE_ON, Intent.ACTION_SCREEN_ON);
        assertVpn(DozeVpnService.ACTION_VPN_STOP);
        // Turning the screen on leaves no pending SLEEP alarm.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertFalse(DozeService.ACTION_SLEEP.equals(shadowOf(alarm.operation).getSavedIntent().getAction()));
        }

        // Destroying the service stops the VPN and clears the running flag.
        controller.destroy();
        assertVpn(DozeVpnService.ACTION_VPN_STOP);
        assertFalse(DozeService.isRunning());
    }

    @Test
    public void lowBatterySwitchesToEagerAndChargingStops() {
        // Created without a start command.
        DozeService service = Robolectric.buildService(DozeService.class).create().get();
        // 16 out of a scale of 100 is 16%. The mode stays normal, so screen off only schedules,
        // and no service is started.
        broadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 16));
        screen(Display.STATE_OFF, Intent.ACTION_SCREEN_OFF);
        assertNull(shadowApp.getNextStartedService());
        screen(Display.STATE_ON, Intent.ACTION_SCREEN_ON);
        // Drops what screen on queued, so the next assertion sees only the screen-off reaction.
        shadowApp.clearStartedServices();

        // 15% switches to eager, which puts the boundary between 16% and 15%.
        broadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 15));
        // eager has no wake time: the screen going off sleeps at once
        screen(Display.STATE_OFF, Intent.ACTION_SCREEN_OFF);
        assertVpn(DozeVpnService.ACTION_VPN_START);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Charging stops the service from within.
        broadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void disabledServiceStopsAtOnce() {
        // Initialised first so the disabled flag is written before the service is created.
        AppContext.initAll(app);
        AppContext.settings().setEnabled(false);
        DozeService service = Robolectric.buildService(DozeService.class).create().get();
        // A disabled service stops itself during creation, before it posts any foreground
        // notification.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    private void screen(int state, String action) {
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(Display.DEFAULT_DISPLAY)).setState(state);
        broadcast(new Intent(action));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static Intent battery(int status, int level) {
        // A scale of 100 makes the level read directly as a percentage.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private void assertVpn(String action) {
        Intent started = shadowApp.getNextStartedService();
        assertEquals(DozeVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    private void assertAlarm(String action, int minutes) {
        // Starts from the next alarm and replaces it with the last scheduled alarm whose intent
        // carries the wanted action.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) alarm = scheduled;
        }
        assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
        long in = alarm.triggerAtTime - System.currentTimeMillis();
        // The trigger must fall within the last 5 seconds before the full delay, measured from
        // wall-clock now. For example, 10 minutes accepts between 595000 and 600000 ms. The slack
        // covers time spent between scheduling and this check.
        assertTrue(in > (minutes * 60 - 5) * 1000L && in <= minutes * 60 * 1000L);
    }
}
