/*
 * Appends timestamped DEBUG and ERROR lines to a per-day file in the app's external cache
 * directory. Each public log call takes the shared lock, lazily opens the writer through
 * openLogFile, then writes and flushes. The first log call therefore also creates the directory
 * and prunes old files. If opening fails, the writer stays null, the line is dropped silently and
 * opening is retried on the next call. getLogUri exposes the current file for sharing.
 */
package com.melvetra.pushcard.utils;

import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.melvetra.pushcard.PushCardApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class FileLogger {

    private static final String tag = "g";

    /**
     * Guarded by lock; null means not yet opened or the last open failed.
     */
    private static PrintWriter writer;

    private static final Object lock = new Object();

    /**
     * These formatters and the reused Date are not thread-safe, so they are used only inside the
     * lock via debug and error.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private static final Date date = new Date();

    private static void openLogFile() {
        if (writer != null) {
            return;
        }
        try {
            String logFilesDirPath = PushCardApplication.getInstance().getExternalCacheDir().getAbsolutePath() + "/PushCardLogs/";
            File logFilesDir = new File(logFilesDirPath);

            // If the directory is missing and cannot be created, the open is abandoned and this
            // call logs nothing.
            if (!logFilesDir.exists() && !logFilesDir.mkdirs()) return;

            String todayLogFileName = "dev-log-" + dateFormat.format(new Date());

            final File[] files = logFilesDir.listFiles();
            if (files == null) {
                Log.e(tag, "Can't get access to the app's log directory");
                return;
            }

            // Newest files first, so the oldest ones are removed below
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Dividing by 1000 before subtracting compares whole seconds, which keeps the
                    // difference within int range for gaps under about 68 years. Files modified
                    // within the same second compare equal.
                    return (int) (rhs.lastModified() / 1000 - lhs.lastModified() / 1000);
                }
            });

            final int MAX_LOG_FILE_COUNT_TO_STORE = 5;

            // Keeps the five newest entries and deletes the rest, except today's file wherever it
            // sorts. A failed delete abandons the open, so nothing is logged on that call.
            for (int i = MAX_LOG_FILE_COUNT_TO_STORE; i < files.length; i++) {
                if (!todayLogFileName.equals(files[i].getName()) && !files[i].delete()) {
                    Log.e(tag, "Can't remove the old files properly");
                    return;
                }
            }

            String currentLogFilePath = logFilesDirPath + todayLogFileName;

            // Recorded before the writer is opened, so getLogUri works once any log call has
            // reached this point.
            logFilePath = currentLogFilePath;
        } catch (NullPointerException e1) {
            // A null external cache directory lands here. logFilePath keeps its previous value,
            // and the open below fails if that is still null.
            e1.printStackTrace();
        }
        try {
            // Append mode keeps earlier lines when the same day's file is reopened. The banner
            // marks where this process began writing and uses the shared Date, which still holds
            // the class-load time on the first open.
            writer = new PrintWriter(new FileOutputStream(logFilePath, true));
            writer.print("============== [");
            writer.print(timeFormat.format(date));
            writer.println("] Logger opened for the new app instance ==============");
            writer.flush();
        } catch (Throwable t) {
            if (writer != null) writer.close();
            writer = null;
        }
    }


    public static Uri getLogUri() {
        synchronized (lock) {
            // Throws until some debug or error call has set the path.
            if (TextUtils.isEmpty(logFilePath)) {
                throw new IllegalStateException("Logger wasn't initialized properly");
            }
            return getUriForFile(new File(logFilePath));
        }
    }

    public static Uri getUriForFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(PushCardApplication.getInstance(), "com.melvetra.pushcard.fileprovider",
                    file);
        } else {
            return Uri.fromFile(file);
        }
    }

    private static String formatLine(String level, String tag, String message) {
        date.setTime(System.currentTimeMillis());
        return "[" + timeFormat.format(date) + "] " +
                level + " / " + tag + ": " + message + '\n';
    }

    private static String logFilePath = null;

    public static void debug(String tag, String message) {
        synchronized (lock) {
            openLogFile();
            if (writer == null) return;
            String line = formatLine("DEBUG", tag, message);
            writer.print(line);
            writer.flush();
        }
    }

    public static void error(String tag, String message, Throwable error) {
        synchronized (lock) {
            openLogFile();
            if (writer == null) return;
            String line = formatLine("ERROR", tag, message);
            writer.print(line);
            // The stack trace follows the message line, and the single flush writes both.
            error.printStackTrace(writer);
            writer.flush();
        }
    }

}
