/*
 * Sends tagged messages to logcat when the caller's tag or the shared MDM tag is enabled for that
 * level. Once setFileLoggingEnabled(true) has been called, it also appends each message to one log
 * file on external storage, except those from logErrorFor. That file write happens whether or not
 * the message passed the logcat check. Error and fault messages, including those from logErrorFor,
 * also go to CrashReporter. The file name is fixed at the first write and kept for the life of the
 * process.
 */
package com.velnovel.android.mdm.common.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging util that abstracts out formatting, prefixing and logging to logcat file
 * as well. Requires a permission to write to external storage for logging to file.
 */
public final class Logger {
    /**
     * Appended to the external storage root to form the log directory.
     */
    private static final String LOG_DIR = "/mdm/logs";

    /**
     * Set by getLogFileName on the first write and reused for every later line.
     */
    private static String logFileName;

    private static boolean fileLoggingEnabled;

    /**
     * VERBOSE and anything below DEBUG are never logged. Higher levels are logged if either the
     * caller's tag or the shared MDM tag is enabled for that level.
     */
    private static boolean isLoggable(String tag, int level) {
        boolean loggable = false;

        if (level < Log.DEBUG) {
            loggable = false;
        } else {
            loggable = Log.isLoggable(tag, level) || Log.isLoggable("MDM", level);
        }
        return loggable;
    }

    public static void logError(String tag, String text) {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, prefixTag(tag) + text);
        }
        // This write is gated only by fileLoggingEnabled, not by the logcat check above.
        writeToFile(tag, text);
        CrashReporter.logWithElapsedTime(text);
    }

    public static void logFault(String tag, String text) {
        if (isLoggable(tag, Log.ERROR)) {
            Log.wtf(tag, prefixTag(tag) + text);
        }
        writeToFile(tag, text);
        CrashReporter.logWithElapsedTime(text);
    }

    /**
     * Uses the object's simple class name as the tag, e.g. "Foo - ", or an empty tag for null.
     * That same string prefixes the message.
     */
    public static void logErrorFor(Object object, String text) {
        if (isLoggable(classTag(object), Log.ERROR)) {
            Log.e(classTag(object), classTag(object) + text);
        }
        CrashReporter.logWithElapsedTime(text);
    }

    public static void logWarning(String tag, String text) {
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, prefixTag(tag) + text);
        }
        writeToFile(tag, text);
    }

    public static void logDebug(String tag, String text) {
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, prefixTag(tag) + text);
        }
        writeToFile(tag, text);
    }

    /** Logs format(format, args) at DEBUG under the global "MDM" tag. */
    public static void logFormat(String format, Object... args) {
        logDebug("MDM", format(format, args));
    }

    private static String classTag(Object object) {
        return (object == null) ? "" : object.getClass().getSimpleName() + " - ";
    }

    private static String prefixTag(String tag) {
        return tag + " - ";
    }

    /**
     * An specialized version of String.format with US locale.
     * 
     * @param format A format string
     * @param args Format arguments
     * @return A formatted string in US locale
     */
    public static String format(String format, Object... args) {
        // Locale.US keeps number formatting independent of the device locale, e.g. a decimal point
        // rather than a comma.
        return String.format(Locale.US, format, args);
    }

    /**
     * The change is also reported to logcat under the tag Log, whatever the tag settings.
     */
    public static void setFileLoggingEnabled(boolean enabled) {
        fileLoggingEnabled = enabled;
        Log.i("Log", "Log to file. " + (enabled ? "enabled" : "disabled"));
    }

    private static boolean isFileLoggingEnabled() {
        return fileLoggingEnabled;
    }

    /**
     * Lines have the form "time D tag - text", with time in yyyy-MM-dd HH:mm:ss.SSS, and every
     * line carries the label from levelLabel. The directory and file are created as needed. The
     * file is opened, appended to and closed on each call, so an IOException loses only that line.
     */
    private static void writeToFile(String tag, String text) {
        if (isFileLoggingEnabled()) {
            File logDir = new File(Environment.getExternalStorageDirectory() + LOG_DIR);
            logDir.mkdirs();
            File file = new File(logDir, getLogFileName());
            // A failed create is only logged; the FileWriter below still tries to open the file.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.w("Log", "Unable to create log file. ex: " + e.getMessage());
                }
            }
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                String time = df.format(new Date());
                String logText = time + " " + levelLabel() + " " + prefixTag(tag) + text;
                // The true flag opens the file in append mode, so earlier lines are kept.
                BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
                buf.append(logText);
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                Log.w("Log", "Unable to write log to file. ex: " + e.getMessage());
            }
        }
    }

    /**
     * Named after the current time in milliseconds, so each process start writes to a new file.
     */
    private static String getLogFileName() {
        if (logFileName == null) {
            logFileName = (System.currentTimeMillis() + ".log");
        }
        return logFileName;
    }

    private static String levelLabel() {
        return "D";
    }

}
