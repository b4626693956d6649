package com.fenvalix.dozzzer;

import com.fenvalix.dozzzer.context.AppContext;

import java.lang.reflect.Field;

/**
 * AppContext is a process-wide singleton, while Robolectric gives each test a new application:
 * tests start from an uninitialised AppContext, as a new process does.
 */
public class AppReset {

    public static void reset() throws Exception {
        for (String name : new String[]{"context", "settings"}) {
            Field field = AppContext.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(AppContext.getInstance(), null);
        }
    }
}
