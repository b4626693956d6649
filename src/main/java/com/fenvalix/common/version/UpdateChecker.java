package com.fenvalix.common.version;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fenvalix.common.logging.Logger;

public class UpdateChecker {

    private final Context context;
    private final GaeMarketVersionFetcher fetcher;

    public UpdateChecker(Context context, GaeMarketVersionFetcher fetcher) {
        this.context = context;
        this.fetcher = fetcher;
    }

    /**
     * True only when the market's version code is higher than the installed one. An unknown market
     * version (-1) is never higher.
     */
    public boolean isNewVersionAvailable() {
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return fetcher.fetchVersionCode() > installed;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarning("Cannot read installed version", e);
            return false;
        }
    }
}
