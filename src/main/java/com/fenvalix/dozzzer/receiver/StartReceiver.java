/*
 * Starts or stops DozeService in response to system and sleep-tracking broadcasts, as Settings
 * allow. Boot, unlock, package replacement and unplugging start the service when it is enabled,
 * and plugging in stops it when stopOnCharger is set. Sleep tracking forces a doze and then undoes
 * it.
 */
package com.fenvalix.dozzzer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.context.Settings;
import com.fenvalix.dozzzer.service.DozeService;
import com.fenvalix.dozzzer.service.Dozer;

public class StartReceiver extends BroadcastReceiver {

	public static final String ACTION_SAS_SLEEP_START = "com.fenvalix.sleep.alarmclock.SLEEP_TRACKING_STARTED";
	public static final String ACTION_SAS_SLEEP_STOP = "com.fenvalix.sleep.alarmclock.SLEEP_TRACKING_STOPPED";

	@Override
	public void onReceive(final Context context, Intent intent) {
		// AppContext is initialised here, before settings() is read.
		AppContext.initRemote(context);
		final Settings settings = AppContext.settings();
		final Dozer dozer = new Dozer(context, settings.isUseVpn());
		// A null action makes this switch throw NullPointerException. Actions not listed do
		// nothing.
		switch (intent.getAction()) {
			case Intent.ACTION_USER_PRESENT:
				if (settings.isEnabled()) {
					Logger.logInfo("User present");
					startService(context);
				}
				break;
			case Intent.ACTION_PACKAGE_REPLACED:
				if (settings.isEnabled()) {
					Logger.logInfo("Package replaced");
					startService(context);
				}
				break;
			case Intent.ACTION_POWER_CONNECTED:
				if (settings.isStopOnCharger()) {
					Logger.logInfo("Power connected stopping service");
					stopService(context);
				}
				break;
			case Intent.ACTION_POWER_DISCONNECTED:
				if (settings.isEnabled()) {
					Logger.logInfo("Power disconnected");
					startService(context);
				}
				break;
			case Intent.ACTION_BOOT_COMPLETED:
				if (settings.isEnabled()) {
					Logger.logInfo("Boot complete");
					startService(context);
				}
				break;
			// Stops the service and, if it was enabled, disables it and records that it should
			// come back after sleep. dozer.doze() then runs 1000 ms later on a Handler tied to the
			// receiving thread's looper.
			case ACTION_SAS_SLEEP_START:
				if (settings.isForceWhenUserSleeping()) {
					Logger.logInfo("Sleep start");
					DozeService.stop(context);
					if (settings.isEnabled()) {
						settings.setEnabled(false);
						settings.setReenableServiceAfterSleep(true);
					}
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							dozer.doze();
						}
					}, 1000);
				}
				break;
			// Undozes, then restores the service only if sleep start had disabled it. Clearing the
			// flag stops a later sleep stop from enabling it again.
			case ACTION_SAS_SLEEP_STOP:
				if (settings.isForceWhenUserSleeping()) {
					Logger.logInfo("Sleep stop");
					dozer.undoze();
					if (settings.isReenabledServiceAfterSleep()) {
						settings.setEnabled(true);
						settings.setReenableServiceAfterSleep(false);
						startService(context);
					}
				}
				break;
		}
	}

	private void startService(Context context) {
		DozeService.start(context);
	}

	private void stopService(Context context) {
		DozeService.stop(context);
	}
}
