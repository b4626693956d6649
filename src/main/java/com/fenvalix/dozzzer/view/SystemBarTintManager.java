package com.fenvalix.dozzzer.view;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The served tint manager, which can also move a top view below the status bar.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

    /**
     * With apply set, top (when given) gets the status bar's height as its top padding.
     */
    public SystemBarTintManager(Activity activity, ViewGroup top, boolean apply) {
        super(activity);
        if (apply && top != null) {
            top.setPadding(top.getPaddingLeft(), getConfig().getStatusBarHeight(), top.getPaddingRight(), top.getPaddingBottom());
        }
    }
}
