/*
 * Supplies the crash reporter with a snapshot of every entry in the default shared preferences,
 * and with no extra log files.
 */
package com.fenvalix.dozzzer.context;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fenvalix.common.error.IAdditionalDataProvider;
import com.fenvalix.common.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomCrashInfoProvider implements IAdditionalDataProvider {

    private final Context context;

    public CustomCrashInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Keys are sorted before insertion, so the caller's LinkedHashMap yields them alphabetically.
     * String.valueOf turns stored sets and numbers into text, and a null value into "null". This
     * reads PreferenceManager directly, not the remote-process path that Settings can use.
     */
    private void serializeImportantSettings(Map<String, String> data) {
        Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        List<String> prefList = new ArrayList<>(prefs.keySet());
        Collections.sort(prefList);

        for (String key : prefList) {
            data.put(key, String.valueOf(prefs.get(key)));
        }
    }

    @Override
    public Map<String, String> getAdditionalData() {
        Map<String, String> data = new LinkedHashMap<>();
        serializeImportantSettings(data);
        return data;
    }

    @Override
    public Set<Logger.LogConfig> getAdditionalLogs() {
        return new HashSet<>();
    }

}
