/*
 * Switches Wi-Fi and mobile data off and back on, or hands the job to DozeVpnService when the VPN
 * setting is on. doze() saves the radio state in the settings only if none is saved yet, then
 * turns both radios off. undoze() turns back on only the radios that were on and then clears the
 * saved state. Beyond its constructor arguments it keeps no state, so callers can build a new one
 * for each call.
 */
package com.fenvalix.dozzzer.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.domain.RadioState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Dozer {

    private Context context;
    private boolean isSettingsUseVpn;

    public Dozer(Context context, boolean isSettingsUseVpn) {
        this.context = context;
        this.isSettingsUseVpn = isSettingsUseVpn;
    }

    public void doze() {
        Logger.logInfo("DOZE");

        if (isSettingsUseVpn) {
            DozeVpnService.start(context);
        } else {
            RadioState lastState = AppContext.settings().getLastRadioState();
            // Keeping the first snapshot matters: a second doze while already dozed would
            // otherwise record both radios as off, and undoze would then leave them off.
            if (lastState == null) {
                RadioState state = getRadioState();
                Logger.logInfo("Save last state " + state);
                AppContext.settings().setLastRadioState(state);
            }

            enableWifi(false);
            enableMobileData(false);
        }

    }

    public void undoze() {
        Logger.logInfo("UNDOZE");

        if (isSettingsUseVpn) {
            DozeVpnService.stop(context);
        } else {
            RadioState state = AppContext.settings().getLastRadioState();
            Logger.logInfo("Load last state " + state);

            // With no saved state nothing is turned on; the clear below still runs.
            if (state != null) {
                if (state.isWifi())
                    enableWifi(true);
                if (state.isMobileData())
                    enableMobileData(true);
            }

            // Clearing lets the next doze take a fresh snapshot.
            AppContext.settings().setLastRadioState(null);
        }
    }

    private RadioState getRadioState() {
        RadioState state = new RadioState();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        state.setCellular(isMobileDataEnabled());
        state.setWifi(wifiManager.isWifiEnabled());
        return state;
    }

    /**
     * Reads the mobile_data setting, treating a missing value as on; from Android 4.2 it is in
     * Settings.Global, before that in Settings.Secure.
     */
    private boolean isMobileDataEnabled() {
        Logger.logWarning("Cannot resolve mobile data the old way");
        boolean mobileDataEnabled = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mobileDataEnabled = Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        } else {
            mobileDataEnabled = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        }
        return mobileDataEnabled;
    }


    private void enableWifi(boolean enable) {
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enable);
    }

    /**
     * Reads the private mService field of ConnectivityManager and calls its
     * setMobileDataEnabled(boolean) by reflection; any failure, such as a missing field or method
     * or a security error, is logged and leaves mobile data as it was.
     */
    private void enableMobileData(boolean enabled) {
        try {
            ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Field iConnectivityManagerField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField.get(conman);
            Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch (Exception e) {
            Logger.logWarning("Cannot enable mobile data");
        }
    }
}
