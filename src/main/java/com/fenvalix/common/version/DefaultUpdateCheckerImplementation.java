/*
 * Ties update checks to a stored on/off preference and limits asynchronous checks to one per
 * interval through CheckFrequencyLimiter. Both check methods first read the cached flag. The
 * synchronous path asks UpdateChecker directly on the calling thread. The asynchronous path hands
 * UpdateChecker and the callback to a VersionCheckingAsyncTask.
 */
package com.fenvalix.common.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DefaultUpdateCheckerImplementation {
    public static final String CHECKING_ENABLED_PREFERENCE = "market_update_checks";
    /**
     * The interval is in seconds: 24 * 3600 = 86400, which is one day.
     */
    final private static int CHECK_FREQUENCY = 24 * 3600;
    private final Context context;
    private final UpdateChecker updateChecker;
    private Boolean updateCheckingEnabled;
    private CheckFrequencyLimiter checkFrequencyLimiter;

    public DefaultUpdateCheckerImplementation(Context context) {
        this.context = context;
        updateChecker = new UpdateChecker(context, new GaeMarketVersionFetcher(context.getPackageName()));
        checkFrequencyLimiter = new CheckFrequencyLimiter(context, CHECK_FREQUENCY);
    }

    public boolean synchronousUpdateCheck() {
        if (!isUpdateCheckingEnabled()) return false;
        // This path is not rate-limited and does not touch the stored last-check time.
        return updateChecker.isNewVersionAvailable();
    }

    public boolean asynchronousUpdateCheck(INewVersionCallback callback) {
        // Short-circuiting means the limiter is asked only when checking is enabled, so a disabled
        // flag does not use up the daily slot; once the limiter passes, the time is already saved
        // before the task runs.
        if (isUpdateCheckingEnabled() && checkFrequencyLimiter.shouldCheckNow()) {
            VersionCheckingAsyncTask versionCheckingAsyncTask = new VersionCheckingAsyncTask(updateChecker, callback);
            versionCheckingAsyncTask.execute();
            return true;
        }
        return false;
    }

    public synchronized void setUpdateCheckingEnabled(boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(CHECKING_ENABLED_PREFERENCE, value);
        ed.commit();
        // Setting the cache after commit lets later reads in this instance see the new value
        // without reading preferences again.
        updateCheckingEnabled = value;
    }

    private synchronized boolean isUpdateCheckingEnabled() {
        // The preference is read once per instance and cached; setUpdateCheckingEnabled() updates
        // the cache. It defaults to enabled when never set.
        if (updateCheckingEnabled == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            updateCheckingEnabled = prefs.getBoolean(CHECKING_ENABLED_PREFERENCE, true);
        }
        return updateCheckingEnabled;
    }


}
