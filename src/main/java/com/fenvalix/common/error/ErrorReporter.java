/*
 * initialize() stores one reporter in a static field and wraps the default uncaught-exception
 * handler. A crash then logs the thread name, the stack trace and the provider's key=value lines
 * through Logger before passing on to the former handler. provideOnDemandDialog() asks the user
 * for a description. Send builds a mail from that description, the same key=value lines and the
 * contents of the app's log plus any extra logs, and offers it through a chooser. getInstance()
 * returns null until initialize() has run.
 */
package com.fenvalix.common.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fenvalix.common.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records uncaught exceptions in the log and lets the user send a bug report by mail.
 */
public class ErrorReporter {

    private static ErrorReporter instance;

    private final ErrorReporterConfiguration config;

    private ErrorReporter(ErrorReporterConfiguration config) {
        this.config = config;
    }

    /**
     * Makes the instance that getInstance() returns and installs an uncaught-exception handler that
     * records the crash, then hands on to the handler that was there before.
     */
    public static synchronized void initialize(Context context, ErrorReporterConfiguration config) {
        instance = new ErrorReporter(config);
        final ErrorReporter reporter = instance;
        // The current handler is read before the new one is installed, so the new handler can hand
        // on to it; it is null when none was set.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Recording comes first, so the log holds the crash before the former handler
                // runs.
                reporter.recordCrash(thread, e);
                // With no former handler the crash is only logged and nothing else runs.
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public static synchronized ErrorReporter getInstance() {
        return instance;
    }

    private void recordCrash(Thread thread, Throwable e) {
        // Logger also appends this to its file when it has been initialized, so a later mailed
        // report that attaches that log includes the trace.
        Logger.logSevere("Uncaught exception in thread " + thread.getName(), e);
        // With no provider configured this logs the heading followed by an empty string.
        Logger.logSevere("Additional data:\n" + additionalData());
    }

    /**
     * The user describes the problem; sending opens a mail to the configured addresses.
     */
    public Dialog provideOnDemandDialog(final Activity activity) {
        // The listener keeps this field and reads its text only at click time, not when the dialog
        // is built.
        final EditText description = new EditText(activity);
        description.setHint("Describe the problem");
        // The dialog is created but not shown, so the caller must call show(). Cancel has no
        // listener and only dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(config.getAppName() + ": report a problem")
                .setView(description)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReport(activity, description.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void sendReport(Activity activity, String description) {
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        // EXTRA_EMAIL takes a String array, so the configured array goes in as it is.
        mail.putExtra(Intent.EXTRA_EMAIL, config.getMailAddresses());
        mail.putExtra(Intent.EXTRA_SUBJECT, config.getAppName() + " bug report");
        // For the description "it froze", data {a=1} and one log T.log holding "x", the body is
        // "it froze\n\na=1\n\n--- T.log\nx\n".
        mail.putExtra(Intent.EXTRA_TEXT, description + "\n\n" + additionalData() + "\n" + logs());
        // The chooser lets the user pick a mail app and is titled with the app name.
        activity.startActivity(Intent.createChooser(mail, config.getAppName()));
    }

    /**
     * Each entry becomes one "key=value" line in the map's iteration order, so {version=3} gives
     * "version=3\n". Without a provider the result is "".
     */
    private String additionalData() {
        StringBuilder text = new StringBuilder();
        IAdditionalDataProvider provider = config.getAdditionalDataProvider();
        if (provider != null) {
            for (Map.Entry<String, String> entry : provider.getAdditionalData().entrySet()) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * The app's own log followed by the provider's additional logs; a log that cannot be read is
     * left out.
     */
    private String logs() {
        // The LinkedHashSet keeps the app's own log first. LogConfig keeps Object's equality, so
        // only a provider log that is the very same object as an earlier one is dropped.
        Set<Logger.LogConfig> logs = new LinkedHashSet<>();
        if (Logger.getLogConfig() != null) {
            logs.add(Logger.getLogConfig());
        }
        if (config.getAdditionalDataProvider() != null) {
            logs.addAll(config.getAdditionalDataProvider().getAdditionalLogs());
        }
        StringBuilder text = new StringBuilder();
        for (Logger.LogConfig log : logs) {
            File file = log.getFile();
            // The heading is written before the file is opened, so an unreadable log still shows
            // its heading with no lines under it.
            text.append("--- ").append(file.getName()).append('\n');
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // The failure is only logged, and the report is still built from what could be
                // read.
                Logger.logWarning("Cannot read log " + file, e);
            }
        }
        return text.toString();
    }
}
