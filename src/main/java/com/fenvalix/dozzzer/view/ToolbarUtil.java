package com.fenvalix.dozzzer.view;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenvalix.dozzzer.R;

public class ToolbarUtil {

    /**
     * Makes the layout's toolbar the action bar and tints the status bar above it.
     */
    public static void apply(AppCompatActivity activity) {
        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));
        TintUtil.tint(activity);
    }
}
