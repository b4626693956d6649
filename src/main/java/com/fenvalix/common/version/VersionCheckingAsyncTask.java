package com.fenvalix.common.version;

import android.os.AsyncTask;

/**
 * Runs the update check off the main thread and tells the callback when a newer version is there.
 */
public class VersionCheckingAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final UpdateChecker updateChecker;
    private final INewVersionCallback callback;

    public VersionCheckingAsyncTask(UpdateChecker updateChecker, INewVersionCallback callback) {
        this.updateChecker = updateChecker;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return updateChecker.isNewVersionAvailable();
    }

    @Override
    protected void onPostExecute(Boolean newVersion) {
        if (newVersion) {
            callback.onNewVersionAvailable();
        }
    }
}
