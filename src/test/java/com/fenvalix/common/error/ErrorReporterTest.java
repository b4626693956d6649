/*
 * Drives ErrorReporter and Logger under Robolectric after AppContext.initAll, which the tests
 * expect to have set up both. The tests check that a crash on a new thread reaches the handler set
 * before initialization and leaves its trace and the settings data in the log file. They check
 * that the bug dialog starts a mail chooser carrying the configured address, the typed text, the
 * settings data and earlier log lines. They also check that Logger filters by level and rotates a
 * full file.
 */
package com.fenvalix.common.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    private final AtomicReference<Throwable> previous = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // AppContext is cleared so initAll runs fully against this test's new application.
        AppReset.reset();
        // This handler is set before initAll, so the reporter captures it as the former handler
        // and the test can read the exception from previous.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.set(e));
        AppContext.initAll(RuntimeEnvironment.getApplication());
        // Disabled so the report's additional data holds settings_enabled=false, which the first
        // two tests look for.
        AppContext.settings().setEnabled(false);
    }

    @Test
    public void uncaughtCrashIsLoggedWithThePreferencesAndHandedOn() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join() returns only after the uncaught-exception handler has run on the dying thread, so
        // the asserts see its effects.
        thread.join();
        assertEquals("boom", previous.get().getMessage());
        String log = log();
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        assertTrue(log.contains("settings_enabled=false"));
    }

    @Test
    public void bugDialogSendsTheReportByMail() throws Exception {
        Logger.logInfo("a line for the report");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ErrorReporter.getInstance().provideOnDemandDialog(activity);
        dialog.show();
        ((EditText) shadowOf(dialog).getView()).setText("it froze");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the click has been handled before the started activity
        // is read.
        ShadowLooper.idleMainLooper();

        // The started intent is the chooser, and the mail intent sits inside it as EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("crash-reports@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Dozzzer"));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("it froze"));
        assertTrue(text.contains("settings_enabled=false"));
        // The info line logged at the start reaches the mail through the attached log file.
        assertTrue(text.contains("a line for the report"));
    }

    @Test
    public void loggerKeepsItsLevelAndRotatesFullFiles() throws Exception {
        // Re-initializes with tag T, a 1 KB limit, two files in all and WARN as the lowest level
        // written.
        Logger.initialize(RuntimeEnvironment.getApplication(), "T", 1, 2, android.util.Log.WARN);
        Logger.logInfo("too low");
        Logger.logWarning("kept");
        assertFalse(log().contains("too low"));
        assertTrue(log().contains("kept"));
        assertEquals("kept", ShadowLog.getLogsForTag("T").get(0).msg);
        // Each line is about 55 bytes with its timestamp and level, so 30 lines pass 1024 bytes
        // and force at least one rotation.
        for (int i = 0; i < 30; i++) Logger.logSevere("filling the file with line " + i);
        File file = Logger.getLogConfig().getFile();
        // With two files the rotate loop only runs for i = 1, so the full file becomes T.log.1.
        assertTrue(new File(file.getPath() + ".1").exists());
        // Size is checked before each write, so the file can exceed 1024 bytes by at most one
        // line, and 100 bytes covers one line.
        assertTrue(file.length() <= 1024 + 100);
        // No T.log.2 exists, since fileCount 2 never shifts the .1 file further.
        assertFalse(new File(file.getPath() + ".2").exists());
    }

    private static String log() throws Exception {
        return new String(Files.readAllBytes(Logger.getLogConfig().getFile().toPath()));
    }
}
