/*
 * Starting DozeVpnService must build a VPN with one route over all IPv4 addresses, and it must
 * disallow only the excluded apps that are installed. A later stop command must close the
 * descriptor that start established. A Robolectric shadow replaces VpnService.Builder, and its
 * static fields record routes and disallowed packages and keep the last descriptor. setUp installs
 * org.alpha but not org.gone and excludes both, so the list mixes one installed and one missing
 * package.
 */
package com.fenvalix.dozzzer.service;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DozeVpnServiceTest.EstablishingBuilder.class)
public class DozeVpnServiceTest {

    /**
     * The host has neither the system's VPN nor libcore's address parser: the builder takes
     * addresses as they are, checks disallowed apps with the package manager and establishes a file.
     */
    @Implements(VpnService.Builder.class)
    public static class EstablishingBuilder {
        /**
         * Static so the test can read what the builder inside the service did.
         */
        static List<String> disallowed = new ArrayList<>();
        static List<String> routes = new ArrayList<>();
        static ParcelFileDescriptor established;

        /**
         * The builder being shadowed, returned from each method so chained calls keep working.
         */
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            routes.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // so org.gone never reaches the list. The expected result shows that this exception
            // does not abort the start.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
            disallowed.add(pkg);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // A read-only temporary file gives a real descriptor, so its validity can be checked
            // after stop.
            established = ParcelFileDescriptor.open(File.createTempFile("vpn", null), ParcelFileDescriptor.MODE_READ_ONLY);
            return established;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
        PackageInfo alpha = new PackageInfo();
        alpha.packageName = "org.alpha";
        alpha.applicationInfo = new ApplicationInfo();
        alpha.applicationInfo.packageName = "org.alpha";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alpha);
        AppContext.initAll(RuntimeEnvironment.getApplication());
        AppContext.settings().saveExcludedList(new HashSet<>(Arrays.asList("org.alpha", "org.gone")));
    }

    @Test
    public void startDisallowsExcludedAppsAndStopCloses() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DozeVpnService.class).setAction(DozeVpnService.ACTION_VPN_START);
        Robolectric.buildService(DozeVpnService.class, start).create().startCommand(0, 1);
        assertEquals(Collections.singletonList("org.alpha"), EstablishingBuilder.disallowed);
        assertEquals(Collections.singletonList("0.0.0.0/0"), EstablishingBuilder.routes);
        assertTrue(EstablishingBuilder.established.getFileDescriptor().valid());

        Intent stop = new Intent(RuntimeEnvironment.getApplication(), DozeVpnService.class).setAction(DozeVpnService.ACTION_VPN_STOP);
        // The stop goes through a newly built instance, yet the descriptor established by the
        // first instance becomes invalid.
        Robolectric.buildService(DozeVpnService.class, stop).create().startCommand(0, 2);
        assertFalse(EstablishingBuilder.established.getFileDescriptor().valid());
    }
}
