package com.fenvalix.common.error;

import android.content.Context;
import android.os.Handler;

/**
 * What DefaultConfigurationBuilder.Builder was given. The handler and the lockup detection flag are
 * kept for a lockup detector, which this reporter does not build.
 */
public class ErrorReporterConfiguration {

    private final Context context;
    private final Handler handler;
    private final String appName;
    private final String[] mailAddresses;
    private final boolean lockupDetection;
    private final IAdditionalDataProvider additionalDataProvider;

    ErrorReporterConfiguration(Context context, Handler handler, String appName, String[] mailAddresses,
                               boolean lockupDetection, IAdditionalDataProvider additionalDataProvider) {
        this.context = context;
        this.handler = handler;
        this.appName = appName;
        this.mailAddresses = mailAddresses;
        this.lockupDetection = lockupDetection;
        this.additionalDataProvider = additionalDataProvider;
    }

    public String getAppName() {
        return appName;
    }

    public String[] getMailAddresses() {
        return mailAddresses;
    }

    /**
     * May be null when the builder was given none.
     */
    public IAdditionalDataProvider getAdditionalDataProvider() {
        return additionalDataProvider;
    }
}
