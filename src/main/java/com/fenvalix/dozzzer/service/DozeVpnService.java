/*
 * Blocks network traffic by setting up a VPN interface that takes all IPv4 traffic and DNS, with a
 * descriptor this class only ever closes. Dozer drives it with start() and stop(), which send
 * intents whose actions onStartCommand maps to vpnStart() and vpnStop(). The static intrfc holds
 * the open interface, and closing it ends the VPN.
 */
package com.fenvalix.dozzzer.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.activity.VpnActivity;
import com.fenvalix.dozzzer.context.AppContext;

import java.io.IOException;
import java.util.Set;

public class DozeVpnService extends VpnService {

    /**
     * Static, so the open interface outlives this service instance for as long as the process
     * lives.
     */
    private static ParcelFileDescriptor intrfc;
    public static final String ACTION_VPN_START = "com.fenvalix.dozzzer.VPN_START";
    public static final String ACTION_VPN_STOP = "com.fenvalix.dozzzer.VPN_STOP";

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.initRemote(this.getApplicationContext());
        Logger.logDebug("VPN onCreate ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startMode = START_NOT_STICKY;
        // A null intent or a version before 4.0 stops the service without touching the VPN.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switch (intent.getAction()) {
                case ACTION_VPN_START:
                    vpnStart();
                    break;
                case ACTION_VPN_STOP:
                    vpnStop();
                    break;
            }
            // Redelivery means that if the process is killed, the last start or stop intent is
            // sent again when the service is recreated.
            startMode = START_REDELIVER_INTENT;
        } else {
            stopSelf();
            Logger.logWarning("VPN Doing nothing");
        }

        return startMode;
    }

    private void vpnStart() {

        // Packages in this set are exempted from the VPN on Lollipop and later, so their traffic
        // still flows.
        Set<String> excluded = AppContext.settings().getExcludedList();

        Intent configureIntent = new Intent(this, VpnActivity.class);
        configureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Logger.logInfo("Starting VPN");

        Builder builder = new Builder();
        builder.addAddress("10.0.0.1", 24);
        // A route with prefix length 0 matches every IPv4 destination, so all traffic enters the
        // interface.
        builder.addRoute("0.0.0.0", 0);
        // DNS points at the interface's own address, so name lookups are also caught by the
        // tunnel.
        builder.addDnsServer("10.0.0.1");
        builder.setConfigureIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String p : excluded) {
                try {
                    // An excluded package that is not installed is logged and skipped; the rest
                    // are still added.
                    builder.addDisallowedApplication(p);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logWarning("Nor found " + p);
                }
            }
        }

        try {
            // establish() returns null if the VPN has not been prepared for this app. A failure is
            // logged and leaves intrfc unchanged; otherwise the descriptor it replaces is closed.
            ParcelFileDescriptor replaced = intrfc;
            intrfc = builder.setSession(getString(R.string.vpn_session)).establish();
            if (replaced != null) replaced.close();
        } catch (Exception e) {
            Logger.logSevere("Failed to establish VPN", e);
        }
    }

    /**
     * When no descriptor is held, it establishes a new interface and closes it at once, so the
     * stop still ends with the VPN closed.
     */
    private void vpnStop() {
        try {
            if (null != intrfc) {
                Logger.logInfo("Stopping VPN");
                intrfc.close();
            } else {
                vpnStart();
                if (null != intrfc) {
                    Logger.logInfo("Retry Stopping VPN");
                    intrfc.close();
                }
            }
        } catch (IOException e) {
            Logger.logSevere(e);
        }
    }

    @Override
    public void onDestroy() {
        vpnStop();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, DozeVpnService.class);
        intent.setAction(ACTION_VPN_START);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, DozeVpnService.class);
        intent.setAction(ACTION_VPN_STOP);
        // Stopping also goes through startService with the stop action, so a service instance is
        // created if needed to handle it.
        context.startService(intent);
    }

}
