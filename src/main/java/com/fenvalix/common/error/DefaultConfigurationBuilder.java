/*
 * Gathers the values an ErrorReporterConfiguration needs through a fluent builder. The constructor
 * takes the four required values. The two with-methods set optional ones and return the same
 * builder so calls chain. build() hands everything to the configuration's constructor, so each
 * build() call gives a separate configuration holding the same context, handler and address array.
 */
package com.fenvalix.common.error;

import android.content.Context;
import android.os.Handler;

public class DefaultConfigurationBuilder {

    public static class Builder {

        private final Context context;
        private final Handler handler;
        private final String appName;
        private final String[] mailAddresses;
        /**
         * Lockup detection stays on unless withLockupDatection(false) is called before build().
         */
        private boolean lockupDetection = true;
        private IAdditionalDataProvider additionalDataProvider;

        public Builder(Context context, Handler handler, String appName, String[] mailAddresses) {
            this.context = context;
            this.handler = handler;
            this.appName = appName;
            this.mailAddresses = mailAddresses;
        }

        public Builder withLockupDatection(boolean lockupDetection) {
            this.lockupDetection = lockupDetection;
            return this;
        }

        public Builder withAdditionalDataProvider(IAdditionalDataProvider additionalDataProvider) {
            this.additionalDataProvider = additionalDataProvider;
            return this;
        }

        public ErrorReporterConfiguration build() {
            return new ErrorReporterConfiguration(context, handler, appName, mailAddresses, lockupDetection, additionalDataProvider);
        }
    }
}
