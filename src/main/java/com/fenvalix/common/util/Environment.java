package com.fenvalix.common.util;

import android.os.Build;

public class Environment {

    /**
     * True on Gingerbread (API 10) and older.
     */
    public static boolean isGingerOrLess() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
    }
}
