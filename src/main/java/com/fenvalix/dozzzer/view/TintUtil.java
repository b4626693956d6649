/*
 * Makes the status bar translucent and tints it with one color on KitKat or later, through
 * SystemBarTintManager. Every overload ends in the four-argument method. They fill in the
 * R.color.tint resource color, a null top view group, or apply set to true. Below KitKat the
 * window is left untouched and null is returned.
 */
package com.fenvalix.dozzzer.view;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fenvalix.dozzzer.R;

public class TintUtil {

    public static SystemBarTintManager tint(final Activity activity, int color) {
        return tint(activity, color, null);
    }

    public static SystemBarTintManager tint(final Activity activity, int color, ViewGroup top) {
        return tint(activity, color, top, true);
    }

    /**
     * Callers must handle a null result on devices older than KitKat.
     */
    public static SystemBarTintManager tint(final Activity activity, int color, ViewGroup top, boolean apply) {

        SystemBarTintManager tintManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            // The translucent status flag is set on the window before the manager is built.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            tintManager = new SystemBarTintManager(activity, top, apply);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(color);
        }
        return tintManager;
    }

    /**
     * Same as passing the R.color.tint resource color with no top view group.
     */
    public static SystemBarTintManager tint(final Activity activity) {
        return tint(activity, activity.getResources().getColor(R.color.tint));
    }

    public static SystemBarTintManager tint(final Activity activity, ViewGroup top) {
        return tint(activity, activity.getResources().getColor(R.color.tint), top);
    }
}
