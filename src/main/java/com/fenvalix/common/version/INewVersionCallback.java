package com.fenvalix.common.version;

/**
 * Told on the main thread that a newer version of the app is on the market.
 */
public interface INewVersionCallback {

    void onNewVersionAvailable();
}
