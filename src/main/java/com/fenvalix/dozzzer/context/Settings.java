/*
 * Provides typed getters and setters over the app's default shared preferences. Each getter or
 * setter reads or writes its key on every call, with no cached value. The remoteProcess flag,
 * fixed at construction, decides through getDefaultSharedPreferences whether reads and writes use
 * the platform store or MultiprocessPreferences. Setters go through the save overloads, which
 * commit synchronously, so a value is persisted before the setter returns. The excluded list is
 * kept as one delimited string and converted to and from a Set on each access.
 */
package com.fenvalix.dozzzer.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.domain.Mode;
import com.fenvalix.dozzzer.domain.RadioState;

import java.util.HashSet;
import java.util.Set;

public class Settings {

    /**
     * These key strings are what gets written to storage and what the crash report lists, so
     * changing one orphans any value already saved under it.
     */
    public static final String KEY_MODE = "settings_aggresive";

    public static final String KEY_WAKE_ON_MOVEMENT = "settings_wake_on_movement";

    public static final String KEY_NO_NOTIFICATION = "settings_no_notification";

    public static final String KEY_FIRST_USE = "settings_first_use";

    public static final String KEY_ENABLED = "settings_enabled";

    public static final String KEY_FORCE_WHEN_USER_SLEEPING = "settings_force_when_user_sleeping";

    public static final String KEY_EAGER_WHEN_BATTERY_LOW = "settings_eager_when_battery_low";

    public static final String KEY_STOP_ON_CHARGER = "settings_stop_on_charger";

    public static final String KEY_RADIO_STATE = "settings_radio_state";

    public static final String KEY_REENABLED_SERVICE_AFTER_SLEEP = "settings_reenable_service_after_sleep";

    public static final String KEY_EXCLUDED = "settings_excluded";

    public static final String KEY_USE_VPN = "settings_use_vpn";

    private Context context;

    /**
     * Set once in the constructor; it chooses the preference backend for every access.
     */
    private boolean remoteProcess = false;

    public Settings(Context context, boolean remoteProcess) {
        this.context = context;
        this.remoteProcess = remoteProcess;
    }

    public boolean isFirstUse() {
        // Defaults to true when the key was never written, so a fresh install reports first use
        // until setFirstUse(false) runs.
        return getDefaultSharedPreferences(context).getBoolean(KEY_FIRST_USE, true);
    }

    public boolean isEagerWhenBatteryLow() {
        return getDefaultSharedPreferences(context).getBoolean(KEY_EAGER_WHEN_BATTERY_LOW, true);
    }

    public boolean isStopOnCharger() {
        return getDefaultSharedPreferences(context).getBoolean(KEY_STOP_ON_CHARGER, true);
    }

    public boolean isForceWhenUserSleeping() {
        return getDefaultSharedPreferences(context).getBoolean(KEY_FORCE_WHEN_USER_SLEEPING, true);
    }

    public boolean isUseVpn() {
        // Below Ice Cream Sandwich this is always false. From Ice Cream Sandwich up to before
        // Lollipop it follows the stored flag, which defaults to false. On Lollipop and later the
        // OR makes it true, regardless of the stored value.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (getDefaultSharedPreferences(context).getBoolean(Settings.KEY_USE_VPN, false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public void setUseVpn(boolean use) {
        save(Settings.KEY_USE_VPN, use);
    }

    public boolean isWakeOnMove() {
        return getDefaultSharedPreferences(context).getBoolean(KEY_WAKE_ON_MOVEMENT, true);
    }

    public boolean isNoNotification() {
        return getDefaultSharedPreferences(context).getBoolean(KEY_NO_NOTIFICATION, false);
    }

    public boolean hasExcluded() {
        // Parses the whole stored string on each call, so an empty or missing value gives an empty
        // set and therefore false.
        return getExcludedList().size() > 0;
    }

    public boolean isEnabled() {
        return getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, true);
    }

    public void setEnabled(boolean enabled) {
        save(KEY_ENABLED, enabled);
    }

    public int getMode() {
        // A negative stored value is clamped to 0, and larger values pass through unchanged; for
        // example, a stored -3 yields 0.
        int mode = getDefaultSharedPreferences(context).getInt(KEY_MODE, Mode.NORMAL.getNumber());
        if (mode < 0) mode = 0;
        return mode;
    }

    public void setMode(int mode) {
         save(KEY_MODE, mode);
    }

    public RadioState getLastRadioState() {
        // Reads back the toString form written by setLastRadioState; when the key is absent, null
        // is what gets passed to deserialize.
        return RadioState.deserialize(getDefaultSharedPreferences(context).getString(KEY_RADIO_STATE, null));
    }

    public void setLastRadioState(RadioState lastRadioState) {
        // putString with a null value removes the key from SharedPreferences, so later reads see
        // the default again.
        if (lastRadioState == null) {
            save(KEY_RADIO_STATE, (String) null);
        } else {
            save(KEY_RADIO_STATE, lastRadioState.toString());
        }
    }

    public void setFirstUse(boolean firstUse) {
        save(KEY_FIRST_USE, firstUse);
    }

    public boolean isReenabledServiceAfterSleep() {
        // Defaults to false, unlike most flags in this class.
        return getDefaultSharedPreferences(context).getBoolean(KEY_REENABLED_SERVICE_AFTER_SLEEP, false);
    }

    public void setReenableServiceAfterSleep(boolean reenable) {
        save(KEY_REENABLED_SERVICE_AFTER_SLEEP, reenable);
    }

    private void save(String key, int value) {
        // commit writes to storage synchronously on the calling thread; the three save overloads
        // differ only in the typed put call.
        SharedPreferences.Editor prefs = getDefaultSharedPreferences(context).edit();
        prefs.putInt(key, value);
        prefs.commit();
    }

    private void save(String key, String value) {
        SharedPreferences.Editor prefs = getDefaultSharedPreferences(context).edit();
        prefs.putString(key, value);
        prefs.commit();
    }

    private void save(String key, boolean value) {
        SharedPreferences.Editor prefs = getDefaultSharedPreferences(context).edit();
        prefs.putBoolean(key, value);
        prefs.commit();
    }

    private boolean getPrefBoolean(String id, boolean defaultValue) {
        return getDefaultSharedPreferences(context).getBoolean(id, defaultValue);
    }

    private int getPrefInt(String id, int defaultValue) {
        String pref = getDefaultSharedPreferences(context).getString(id, (defaultValue + ""));
        int result = defaultValue;
        try {
            result = Integer.parseInt(pref);
        } catch (NumberFormatException e) {
            Logger.logSevere("Cannot convert property " + id + " to number, value: " + pref);
        }
        return result;
    }

    private long getPrefLong(String id, long defaultValue) {
        return getDefaultSharedPreferences(context).getLong(id, defaultValue);
    }

    private long getPrefStringLong(String id, long defaultValue) {
        String pref = getDefaultSharedPreferences(context).getString(id, (defaultValue + ""));
        long result = defaultValue;
        try {
            result = Long.parseLong(pref);
        } catch (NumberFormatException e) {
            Logger.logSevere("Cannot convert property " + id + " to number, value: " + pref);
        }
        return result;
    }

    private float getPrefFloat(String id, float defaultValue) {
        String pref = getDefaultSharedPreferences(context).getString(id, (defaultValue + ""));
        float result = defaultValue;
        try {
            result = Float.parseFloat(pref);
        } catch (NumberFormatException e) {
            Logger.logSevere("Cannot convert property " + id + " to number, value: " + pref);
        }
        return result;
    }

    private double getPrefDouble(String id, double defaultValue) {
        String pref = getDefaultSharedPreferences(context).getString(id, (defaultValue + ""));
        double result = defaultValue;
        try {
            result = Double.parseDouble(pref);
        } catch (NumberFormatException e) {
            Logger.logSevere("Cannot convert property " + id + " to number, value: " + pref);
        }
        return result;
    }

    private String getPrefString(String id, String defaultValue) {
        return getDefaultSharedPreferences(context).getString(id, defaultValue);
    }

    // A remote process cannot share the default preferences directly, so it goes through MultiprocessPreferences
    private SharedPreferences getDefaultSharedPreferences(Context context) {
        // The choice depends only on the remoteProcess field, and every call site passes the
        // stored context field.
        return remoteProcess ? MultiprocessPreferences.getDefaultSharedPreferences(context) : PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Excluded entries are stored as a single ';'-separated string
    public Set<String> getExcludedList() {
        // split takes a regex, so the ';' is escaped. An empty stored string splits to a single
        // empty entry, which the isEmpty check drops, as it does empty entries between adjacent
        // separators: "a;;b" gives {a, b}.
        String[] s = getDefaultSharedPreferences(context).getString(KEY_EXCLUDED, "").split("\\;");
        Set<String> excluded = new HashSet<>();
        for (String entry : s) {
            if (!entry.isEmpty()) {
                excluded.add(entry);
            }
        }
        return excluded;
    }

    public void saveExcludedList(Set<String> banList) {
        // Joins entries with ';' in the set's iteration order. For {a, b} the loop builds "a;b;",
        // and the trailing separator is removed to store "a;b"; an empty set stores "".
        StringBuilder result = new StringBuilder();
        for (String ban : banList) {
            result.append(ban).append(";");
        }
        if (result.length() > 0) result.deleteCharAt(result.length() - 1);
        // Written through the same backend as the reads, so a remote-process instance saves via
        // MultiprocessPreferences.
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_EXCLUDED, result.toString());
        editor.commit();
    }
}
