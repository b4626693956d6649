/*
 * Runs DefaultUpdateCheckerImplementation against a local MarketVersionServer that serves a
 * properties file of package=version lines. The server is reached through the
 * market.version.server property. The tests check that a higher version is found by the
 * synchronous check and by one asynchronous check, and that a second asynchronous check right
 * after is refused. They also check that an equal, missing or non-numeric version is not newer,
 * and that switching checking off stops both paths.
 */
package com.fenvalix.common.version;

import com.fenvalix.stubs.MarketVersionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private MarketVersionServer server;

    /** The installed app has version code 1. */
    private DefaultUpdateCheckerImplementation serve(String data) throws Exception {
        File file = File.createTempFile("versions", ".properties");
        Files.write(file.toPath(), data.getBytes());
        server = new MarketVersionServer(0, file);
        server.start();
        // The fetcher reads this property on each fetch, so it only has to be set before the check
        // runs.
        System.setProperty(GaeMarketVersionFetcher.SERVER_PROPERTY, server.getAddress());
        return new DefaultUpdateCheckerImplementation(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stops the server the last serve() call started and clears the property, so later tests
        // use the default address.
        server.stop();
        System.clearProperty(GaeMarketVersionFetcher.SERVER_PROPERTY);
    }

    @Test
    public void newerVersionIsFoundOnceADay() throws Exception {
        DefaultUpdateCheckerImplementation checker = serve("com.fenvalix.dozzzer=2\n");
        // The installed code is 1 and the served code is 2, and 2 > 1.
        assertTrue(checker.synchronousUpdateCheck());

        AtomicInteger called = new AtomicInteger();
        assertTrue(checker.asynchronousUpdateCheck(called::incrementAndGet));
        // Polls for up to 100 × 50 ms, idling the main looper so onPostExecute can call the
        // callback.
        for (int i = 0; i < 100 && called.get() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, called.get());
        // The second asynchronous check returns false and the callback count stays at 1.
        assertFalse(checker.asynchronousUpdateCheck(called::incrementAndGet));
    }

    @Test
    public void sameUnknownOrUnreadableVersionIsNotNewer() throws Exception {
        // 1 is not above 1; a file without this package and the value "two" both leave no number,
        // so the fetch gives -1. Each earlier server is stopped by hand, because tearDown only
        // stops the last.
        assertFalse(serve("com.fenvalix.dozzzer=1\n").synchronousUpdateCheck());
        server.stop();
        assertFalse(serve("org.other=9\n").synchronousUpdateCheck());
        server.stop();
        assertFalse(serve("com.fenvalix.dozzzer=two\n").synchronousUpdateCheck());
    }

    @Test
    public void disabledPreferenceChecksNothing() throws Exception {
        DefaultUpdateCheckerImplementation checker = serve("com.fenvalix.dozzzer=2\n");
        checker.setUpdateCheckingEnabled(false);
        // A new checker is built after disabling, which shows the setting was stored rather than
        // only kept in the old object.
        checker = new DefaultUpdateCheckerImplementation(RuntimeEnvironment.getApplication());
        assertFalse(checker.synchronousUpdateCheck());
        // The callback throws if it is ever called, so passing shows it never runs.
        assertFalse(checker.asynchronousUpdateCheck(() -> {
            throw new AssertionError();
        }));
    }
}
