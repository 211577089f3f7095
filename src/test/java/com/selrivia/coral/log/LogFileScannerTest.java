/*
 * Checks which files LogFileScanner picks from a temporary folder, where each test creates empty
 * files with chosen names and modification times and compares the picks by name. SDK logs are
 * picked by the yyyyMMdd date in their names under a TimeRange; player logs are picked by a day
 * window, by the date in the name or else by the change date.
 */
package com.selrivia.coral.log;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogFileScannerTest {

    private static final long DAY = 24L * 3600 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, long modified) throws Exception {
        File f = folder.newFile(name);
        f.setLastModified(modified);
        return f;
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());
        return names;
    }

    /**
     * Builds a TimeRange from JSON through Gson, e.g. type recent and value 2 give
     * {"type":"recent","value":"2"}; the values are pasted in unescaped.
     */
    private static StudentConfig.LogUploadConfig.TimeRange range(String type, String value) {
        return new Gson().fromJson("{\"type\":\"" + type + "\",\"value\":\"" + value + "\"}",
                StudentConfig.LogUploadConfig.TimeRange.class);
    }

    /**
     * Formats a time as yyyyMMdd in the default time zone, so now - DAY gives yesterday's date.
     */
    private static String day(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(time));
    }

    @Test
    public void sdkLogsAreChosenByTheDateInTheirName() throws Exception {
        long now = System.currentTimeMillis();
        // Change dates disagree with the name dates here, e.g. c_ is named for yesterday but
        // changed now, so the results rest on the names alone.
        file("a_20240105.clog", now - 3 * DAY);
        file("a_20240106.clog", now - 2 * DAY);
        file("a_20240105.log", now - DAY);
        file("b_" + day(now) + ".clog", now);
        file("c_" + day(now - DAY) + ".clog", now);
        file("undated.clog", now);
        String dir = folder.getRoot().getPath();
        // Only the .clog with that exact date matches; the .log of the same date and the undated
        // file are left out.
        assertEquals(Arrays.asList("a_20240105.clog"), names(LogFileScanner.findLogFiles(dir, range("specific", "20240105"))));
        // Two days keep today's b_ and yesterday's c_; the undated file and the 2024 names fall
        // outside.
        assertEquals(2, LogFileScanner.findLogFiles(dir, range("recent", "2")).size());
        // One day drops c_, although it was changed today.
        assertEquals(Arrays.asList("b_" + day(now) + ".clog"), names(LogFileScanner.findLogFiles(dir, range("recent", "1"))));
    }

    @Test
    public void playerLogsOfTheLastDaysAreChosenByNameOrElseByChangeDateOldestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // In a two-day window, p_ dated yesterday counts by its name despite a change date five
        // days back; x.LOG and today.log have no date in their names and count by change date,
        // with the extension's case ignored; y.log is too old, the p_ dated three days back is out
        // by name, and z.txt is not a log.
        file("p_" + day(now - DAY) + ".log", now - 5 * DAY);
        file("x.LOG", now - DAY);
        file("y.log", now - 5 * DAY);
        file("p_" + day(now - 3 * DAY) + ".log", now - 3 * DAY);
        file("z.txt", now);
        file("today.log", now);
        // Oldest change date first: 5 days back, 1 day back, now.
        assertEquals(Arrays.asList("p_" + day(now - DAY) + ".log", "x.LOG", "today.log"),
                names(LogFileScanner.findRecentHxcLogFiles(folder.getRoot().getPath(), 2)));
    }
}
