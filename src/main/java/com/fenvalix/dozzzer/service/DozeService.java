/*
 * Turns network radios off while the screen is off and back on when it turns on or a timer fires,
 * cycling between sleep and wake periods. onCreate reads the settings, registers a single receiver
 * for screen, battery and this service's own wake and sleep broadcasts, calls sleep() once and
 * goes foreground. sleep() hands off to Dozer.doze(), sets an exact wake alarm SLEEP_TIME ahead
 * and arms the significant-motion trigger. wake() calls Dozer.undoze(), sets the next sleep alarm
 * if the screen is off, and disarms the trigger. The alarms broadcast the same actions the
 * receiver listens for, so the cycle continues until the screen turns on or the service is
 * destroyed.
 */
package com.fenvalix.dozzzer.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.Display;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.activity.MainActivity;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.domain.Mode;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class DozeService extends Service {

    public static final String ACTION_SLEEP = "com.fenvalix.dozzzer.SLEEP";
    public static final String ACTION_WAKE = "com.fenvalix.dozzzer.WAKE";
    public static final String ACTION_FORCE_SLEEP = "com.fenvalix.dozzzer.FORCE_SLEEP";
    public static final int SLEEP_RQ = 1;
    /**
     * Equal to SLEEP_RQ, but the two pending intents stay distinct because their actions differ,
     * and PendingIntent matching compares the action as well as the request code.
     */
    public static final int AWAKE_RQ = 1;
    public static final int NOTIFICATION_ID = 42;

    /**
     * Lower bound applied by wake(), so a mode whose wake time is zero still keeps the radios on
     * for a minute before the next sleep: WAKE_TIME 0 gives scheduleSleep(60000).
     */
    private static int MIN_WAKE_TIME = 60 * 1000;

    /**
     * Static fields rewritten by initMode(); these defaults apply only until onCreate reads the
     * mode. A WAKE_TIME of zero makes screen-off sleep at once instead of scheduling a delay.
     */
    private static int WAKE_TIME = 180 * 1000;
    private static int SLEEP_TIME = 15 * 60 * 1000;

    /**
     * Set only at the end of a full onCreate and cleared in onDestroy, so a service that stops
     * itself because it is disabled never reports as running.
     */
    private static AtomicBoolean running = new AtomicBoolean();

    private BroadcastReceiver receiver;
    /**
     * Held as Object and cast at each use; it is created only on KitKat or later and then reused
     * for every later trigger request.
     */
    Object significantMovementListener;

    private Mode mode = Mode.NORMAL;

    private boolean isSettingsEagerWhenBatteryLow = true;
    private boolean isSettingsUseVpn = false;
    private boolean isSettingsStopOnCharger = true;

    @Override
    public void onCreate() {
        super.onCreate();

        AppContext.initRemote(this.getApplicationContext());

        Logger.logDebug("onCreate");

        // Returning here leaves receiver null, so onDestroy skips unregistering, although it still
        // calls wake().
        if (!AppContext.settings().isEnabled()) {
            Logger.logInfo("Service disabled");
            stopSelf();
            return;
        }

        // The mode must be set before sleep() below, because it supplies the timings and the
        // wake-on-movement flag.
        initMode(AppContext.settings().getMode());

        isSettingsEagerWhenBatteryLow = AppContext.settings().isEagerWhenBatteryLow();
        isSettingsUseVpn = AppContext.settings().isUseVpn();
        isSettingsStopOnCharger = AppContext.settings().isStopOnCharger();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo("Receiver action " + intent.getAction());
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        Logger.logInfo("Screen on");
                        wake();
                        // With the screen on, wake() schedules no sleep, but a sleep alarm queued
                        // at screen-off may still be pending and would cut the radios while the
                        // device is in use, so it is cancelled.
                        cancelScheduledSleep();
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        Logger.logInfo("Screen off");
                        if (WAKE_TIME == 0) {
                            sleep();
                        } else {
                            // Delays the radio cut-off after screen-off; with the default three
                            // minutes the alarm fires 180000 ms from now.
                            scheduleSleep(WAKE_TIME);
                        }
                        break;
                    // Wake and sleep actions arrive from the exact alarms set by scheduleWake()
                    // and scheduleSleep().
                    case ACTION_WAKE:
                        Logger.logInfo("Action wake");
                        wake();
                        break;
                    case ACTION_SLEEP:
                        Logger.logInfo("Action sleep");
                        sleep();
                        break;
                    case Intent.ACTION_BATTERY_CHANGED:
                        // Battery-changed is a sticky broadcast, so registering the receiver
                        // delivers the current battery state immediately and this branch runs once
                        // at startup.
                        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                        if (isCharging && isSettingsStopOnCharger) {
                            Logger.logInfo("Charging stopping service");
                            // stopSelf() does not return, so the level check below still runs for
                            // this broadcast.
                            stopSelf();
                        }
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // Example: level 12 of scale 100 gives 0.12, which is at most 0.15, so
                        // eager mode is chosen; if both extras are missing, -1 / -1 gives 1.0 and
                        // nothing changes.
                        float perc = level / (float) scale;
                        if (isSettingsEagerWhenBatteryLow) {
                            if (perc <= 0.15f) {
                                Logger.logInfo("Battery level " + perc + " switching to eager");
                                // Runs again on every battery broadcast while the level stays low;
                                // only the timings and the mode flags used by later schedules
                                // change.
                                initMode(Mode.EAGER.getNumber());
                            }
                        }
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_WAKE);
        filter.addAction(ACTION_SLEEP);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, filter);

        // sleep() checks the screen itself, so when the service starts with the screen on nothing
        // happens until the next screen-off.
        sleep();

        startForeground();

        running.set(true);
    }

    /**
     * Maps the stored number to a Mode and converts its minute counts to milliseconds: a wake time
     * of 3 minutes becomes 180000.
     */
    private void initMode(int modeNumber) {
        mode = Mode.getMode(modeNumber);
        WAKE_TIME = mode.getWakeMin() * 60 * 1000;
        SLEEP_TIME = mode.getSleepMin() * 60 * 1000;
        Logger.logDebug("Mode: " + mode.toString());
    }

    private void startForeground() {
        Logger.logInfo("Start foreground");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.nicon)
                .setContentTitle(getString(R.string.app_name_long))
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setContentText(getString(R.string.notification))
                .setColor(getResources().getColor(R.color.tint))
                .setPriority(Notification.PRIORITY_MIN);
        Notification notification = notificationBuilder.build();
        // Only below Android 4.3 with the no-notification setting is the built notification
        // replaced by a bare one with icon 0; on newer versions the built notification is always
        // used.
        if (AppContext.settings().isNoNotification() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            notification = new Notification(0, getString(R.string.app_name), System.currentTimeMillis());
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logInfo("onDestroy");

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        Logger.logInfo("Wake on service stop");
        // Restores the radios through Dozer.undoze() so that stopping the service does not leave
        // them switched off.
        wake();

        running.set(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo("onStart");

        // Every start command with the screen on restores the radios.
        if (!isDozeCondition()) {
            wake();
        }

        // Sticky, so after the system kills the process the service is recreated and onCreate
        // reads the settings again.
        return START_STICKY;
    }

    public static void start(Context context) {
        Logger.logInfo("Calling start");
        Intent intent = new Intent(context, DozeService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Logger.logInfo("Calling stop");
        context.stopService(new Intent(context, DozeService.class));
    }

    /**
     * Stopping before starting forces a new onCreate, which is the only place the settings are
     * read.
     */
    public static void restart(Context context) {
        Logger.logInfo("Calling restart");
        stop(context);
        start(context);
    }

    public static boolean isRunning() {
        return running.get();
    }

    /**
     * FLAG_UPDATE_CURRENT with an equal action and request code returns the same PendingIntent,
     * which is why cancelAlarm() with a freshly built intent cancels the alarm set earlier.
     */
    private PendingIntent getPendingIntent(Intent i, int rq) {
        return PendingIntent.getBroadcast(this.getApplicationContext(), rq, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleAlarm(Intent i, long at, int rq) {
        Logger.logSevere("Schedule " + new Date(at) + " " + i.getAction());
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() may be batched and delivered late, so setExact() is used to keep
        // the sleep and wake periods on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, at, getPendingIntent(i, rq));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, at, getPendingIntent(i, rq));
        }
    }

    private void registerSignificantMovementListener() {
        // Requires KitKat, a mode that asks for wake on movement and the user's wake-on-move
        // setting, all three together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mode.isWakeOnSignificantMovement() && AppContext.settings().isWakeOnMove()) {
            if (significantMovementListener == null) {
                significantMovementListener = new TriggerEventListener() {
                    @Override
                    public void onTrigger(TriggerEvent event) {
                        Logger.logSevere("Significant movement");
                        DozeService.this.wake();
                    }
                };
            }
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
            if (sensor != null) {
                // A trigger sensor fires once and is then disarmed, so sleep() requests it again
                // in every sleep period; devices without the sensor skip this.
                sensorManager.requestTriggerSensor((TriggerEventListener) significantMovementListener, sensor);
            }
        }
    }

    private void unregisterSignificantMovementListener() {
        // Any listener made by registerSignificantMovementListener() is cancelled, even after the
        // mode or the user setting has changed since the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && significantMovementListener != null) {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorManager.cancelTriggerSensor((TriggerEventListener) significantMovementListener, sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION));
        }
    }

    private void cancelAlarm(Intent i, int rq) {
        Logger.logSevere("Cancel alarm  " + i.getAction());
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent(i, rq));
    }

    private void scheduleSleep(long in) {
        Intent i = new Intent(ACTION_SLEEP);

        // Cancelling first leaves at most one pending sleep alarm, so the new delay replaces any
        // earlier one.
        cancelAlarm(i, SLEEP_RQ);

        scheduleAlarm(i, System.currentTimeMillis() + in, SLEEP_RQ);
    }

    private void cancelScheduledSleep() {
        Intent i = new Intent(ACTION_SLEEP);

        cancelAlarm(i, SLEEP_RQ);
    }

    private void scheduleWake(long in) {
        Intent i = new Intent(ACTION_WAKE);

        cancelAlarm(i, AWAKE_RQ);

        scheduleAlarm(i, System.currentTimeMillis() + in, AWAKE_RQ);
    }

    private void sleep() {
        Logger.logInfo("SLEEP");
        if (isDozeCondition()) {
            Logger.logInfo("SLEEP doze condition met");
            // A new Dozer is built on each call; the saved radio state lives in the settings, not
            // in the Dozer.
            new Dozer(getApplicationContext(), isSettingsUseVpn).doze();
            scheduleWake(SLEEP_TIME);
            // Movement during sleep calls wake() early instead of waiting SLEEP_TIME.
            registerSignificantMovementListener();
        }
    }

    private void wake() {
        Logger.logInfo("WAKE");
        new Dozer(getApplicationContext(), isSettingsUseVpn).undoze();
        // With the screen on, the next screen-off broadcast schedules the sleep instead.
        if (!isScreenOn(getApplicationContext())) {
            scheduleSleep(Math.max(WAKE_TIME, MIN_WAKE_TIME));
        }
        unregisterSignificantMovementListener();
    }

    private boolean isDozeCondition() {
        return !isScreenOn(getApplicationContext());
    }

    /**
     * From KitKat watch on, any display whose state is not off counts as on, so one active display
     * is enough; earlier versions ask PowerManager.
     */
    private boolean isScreenOn(Context context) {
        boolean isScreenOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    isScreenOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isScreenOn = pm.isScreenOn();
        }
        return isScreenOn;
    }
}
