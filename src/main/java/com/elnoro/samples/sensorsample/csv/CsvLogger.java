/*
 * Collects text in order, then writes it all in one call. A later appendHeader replaces the
 * earlier header, and lines are never reordered.
 */
package com.elnoro.samples.sensorsample.csv;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the header and the lines of one log in memory, and writes them to a new .csv file on
 * the app's storage when the log is finished.
 */
public class CsvLogger {

    private String header;
    /**
     * Saving does not clear the list, so each save writes everything appended so far.
     */
    private final ArrayList<String> lines = new ArrayList<>();

    public void appendHeader(String header) {
        this.header = header;
    }

    public void appendLine(String line) {
        lines.add(line);
    }

    /**
     * Writes the header and every line, in order, to a new file.
     * @return the file's path, or null when it could not be written (logged under logTag)
     */
    public String finishSavingLogs(Context context, String logTag) {
        // The external app directory can be null when that storage is unavailable, so the internal
        // files directory is used instead.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The millisecond stamp keeps two saves in the same second apart. Locale.US keeps the
        // digits ASCII.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(new Date());
        File file = new File(dir, "log_" + stamp + ".csv");
        // Try-with-resources closes the writer both on success and on failure.
        try (Writer writer = new FileWriter(file)) {
            if (header != null) {
                writer.write(header + "\n");
            }
            for (String line : lines) {
                writer.write(line + "\n");
            }
        } catch (IOException e) {
            Log.e(logTag, "Saving the log failed: " + file, e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
