/*
 * Holds the process-wide application context and Settings in a singleton created at class load.
 * One of the init methods must run before settings() or getSettings() is used. The first call
 * stores the context, starts logging and crash reporting, and builds Settings; every later init
 * call returns without doing anything.
 */
package com.fenvalix.dozzzer.context;

import android.content.Context;
import android.os.Handler;

import com.fenvalix.common.error.DefaultConfigurationBuilder;
import com.fenvalix.common.error.ErrorReporter;
import com.fenvalix.common.error.ErrorReporterConfiguration;
import com.fenvalix.common.logging.Logger;

public class AppContext {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static AppContext ourInstance = new AppContext();

    public static AppContext getInstance() {
        return ourInstance;
    }

    private Context context;

    private Settings settings;

    public static Settings settings() {
        return getInstance().getSettings();
    }

    public synchronized void init(Context ctx) {
        init(ctx, false);
    }

    /**
     * The null check on context makes this a one-time setup, so a second call keeps the process
     * mode chosen by the first, even if it passes a different remoteProcess flag.
     */
    public synchronized void init(Context ctx, boolean remoteProcess) {
        if (context == null) {
            context = ctx;
            Logger.initialize(ctx, "DOZZZER", 200, 1, 2);
            ErrorReporterConfiguration config = new DefaultConfigurationBuilder.Builder(context, new Handler(), "Dozzzer", new String[]{"crash-reports@app.example"})
                    .withLockupDatection(false)
                    .withAdditionalDataProvider(new CustomCrashInfoProvider(context)).build();

            ErrorReporter.initialize(ctx, config);
            // A Settings installed earlier through setSettings is kept and not replaced.
            if (settings == null) {
                Logger.logInfo("Multiprocess Init settings remote = " + remoteProcess);
                settings = new Settings(context, remoteProcess);
            }
        }
    }

    public boolean isInitialized() {
        return context != null;
    }

    private AppContext() {

    }

    synchronized public Settings getSettings() {
        // Thrown when no init has run and setSettings was never called.
        if (settings == null) throw new IllegalArgumentException("Not initialized");
        return settings;
    }

    public synchronized static void initAll(Context context) {
        AppContext.getInstance().init(context.getApplicationContext(), false);
    }

    public synchronized static void initRemote(Context context) {
        AppContext.getInstance().init(context.getApplicationContext(), true);
    }

    synchronized public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Context getContext() {
        return context;
    }
}
