package com.fenvalix.common.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every message to logcat under the tag and appends it to the app's log file, which error
 * reports attach. Before initialize() messages go to logcat only.
 */
public class Logger {

    /**
     * A log file that an error report attaches.
     */
    public static class LogConfig {

        private final File file;

        public LogConfig(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }

    private static String tag = "Logger";
    private static LogConfig logConfig;
    private static long maxFileBytes;
    private static int fileCount;
    private static int minLevel = Log.VERBOSE;

    /**
     * @param maxFileKb size of the log file in KB after which it is rotated
     * @param files     how many log files are kept, the current one included
     * @param level     the lowest android.util.Log level that is written, e.g. 2 for VERBOSE
     */
    public static synchronized void initialize(Context context, String logTag, int maxFileKb, int files, int level) {
        tag = logTag;
        maxFileBytes = maxFileKb * 1024L;
        fileCount = Math.max(files, 1);
        minLevel = level;
        logConfig = new LogConfig(new File(context.getFilesDir(), logTag + ".log"));
    }

    /**
     * The app's own log file, or null before initialize().
     */
    public static synchronized LogConfig getLogConfig() {
        return logConfig;
    }

    public static void logDebug(String message) {
        log(Log.DEBUG, message, null);
    }

    public static void logInfo(String message) {
        log(Log.INFO, message, null);
    }

    public static void logWarning(String message) {
        log(Log.WARN, message, null);
    }

    public static void logWarning(String message, Throwable t) {
        log(Log.WARN, message, t);
    }

    public static void logSevere(String message) {
        log(Log.ERROR, message, null);
    }

    public static void logSevere(Throwable t) {
        log(Log.ERROR, String.valueOf(t), t);
    }

    public static void logSevere(String message, Throwable t) {
        log(Log.ERROR, message, t);
    }

    private static synchronized void log(int level, String message, Throwable t) {
        if (level < minLevel) return;
        String text = t == null ? message : message + "\n" + stackTrace(t);
        Log.println(level, tag, text);
        if (logConfig != null) {
            write(level, text);
        }
    }

    private static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static void write(int level, String text) {
        File file = logConfig.getFile();
        if (file.length() > maxFileBytes) {
            rotate(file);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + "VDIWEA".charAt(level - Log.VERBOSE) + " " + text + "\n");
        } catch (IOException e) {
            Log.w(tag, "Cannot write log file " + file, e);
        }
    }

    /**
     * Shifts the full file to NAME.1, NAME.1 to NAME.2 and so on; the oldest beyond fileCount goes.
     */
    private static void rotate(File file) {
        for (int i = fileCount - 1; i >= 1; i--) {
            File older = i == 1 ? file : new File(file.getPath() + "." + (i - 1));
            older.renameTo(new File(file.getPath() + "." + i));
        }
        file.delete();
    }
}
