/*
 * Limits how often a periodic check may run by storing the time of the last allowed check in the
 * default SharedPreferences. shouldCheckNow compares that time plus the interval with the clock.
 * When the interval has passed, it records the current time before returning true.
 */
package com.fenvalix.common.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CheckFrequencyLimiter {

    public static final String LAST_CHECK_TIME_PROPERTY = "market_private_last_check_time";
    private final Context context;
    private final long recheckMillisInterval;

    public CheckFrequencyLimiter(Context context, long recheckSecondsInterval) {
        this.context = context;
        // Seconds become milliseconds, so 86400 gives 86,400,000.
        this.recheckMillisInterval = recheckSecondsInterval * 1000;
    }

    public boolean shouldCheckNow() {
        long lastCheckTime = getLastCheckTime();
        long currentTime = System.currentTimeMillis();
        // With no stored time, the default 0 lets the first call pass; the comparison is strict,
        // so a call exactly at the boundary is refused.
        if (currentTime > lastCheckTime + recheckMillisInterval) {
            saveLastCheckTime(currentTime);
            return true;
        }
        return false;
    }

    private synchronized void saveLastCheckTime(long currentTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(LAST_CHECK_TIME_PROPERTY, currentTime);
        // commit() writes synchronously, so the new time is stored before shouldCheckNow returns.
        ed.commit();
    }

    private synchronized long getLastCheckTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(LAST_CHECK_TIME_PROPERTY, 0);
    }


}
