package com.fenvalix.dozzzer.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default preferences as a process other than the UI's sees them: the same file, opened
 * with MODE_MULTI_PROCESS so that it is reloaded when another process has written it.
 */
public class MultiprocessPreferences {

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }
}
