/*
 * Finds log files in one directory whose names contain a target date in yyyyMMdd form, and returns
 * them sorted oldest-modified first. Target dates come either from a TimeRange ("recent" with a
 * day count, or "specific" with one value) or straight from a day count. The public entry points
 * differ in the extension searched (".clog" or ".log") and in one option. With that option, a
 * ".log" file whose name matches no date is still kept when its last-modified day is a target
 * date. DATE_FORMAT is shared static state, so each format call is synchronized on it.
 */
package com.selrivia.coral.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 日志文件扫描工具类
 */
public class LogFileScanner {

    /**
     * Shared SimpleDateFormat is not thread-safe, so every use of it is synchronized on it.
     * Dates are eight digits: year, month, day.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    /**
     * Matches ".clog" names against the TimeRange dates only; modification time is ignored.
     */
    public static List<File> findLogFiles(String logPath, StudentConfig.LogUploadConfig.TimeRange timeRange) {
        return findLogFilesWithExtension(logPath, timeRange, ".clog");
    }

    /**
     * Matches ".log" files by name and, failing that, by their last-modified day.
     */
    public static List<File> findHxcLogFiles(String logPath, StudentConfig.LogUploadConfig.TimeRange timeRange) {
        return findLogFilesWithExtension(logPath, timeRange, ".log", true);
    }

    /**
     * Skips the TimeRange and builds the dates from a plain count; for example, 3 covers today and
     * the two days before.
     */
    public static List<File> findRecentHxcLogFiles(String logPath, int days) {
        return findLogFilesWithExtension(logPath, buildRecentDates(days), ".log", true);
    }

    private static List<File> findLogFilesWithExtension(String logPath,
                                                        StudentConfig.LogUploadConfig.TimeRange timeRange,
                                                        String extension) {
        return findLogFilesWithExtension(logPath, timeRange, extension, false);
    }

    private static List<File> findLogFilesWithExtension(String logPath,
                                                        StudentConfig.LogUploadConfig.TimeRange timeRange,
                                                        String extension,
                                                        boolean includeByLastModified) {
        return findLogFilesWithExtension(logPath, parseTargetDates(timeRange), extension, includeByLastModified);
    }

    private static List<File> findLogFilesWithExtension(String logPath,
                                                        List<String> targetDates,
                                                        String extension,
                                                        boolean includeByLastModified) {
        // The result is empty, never null, when the path is missing, is not a directory, or cannot
        // be listed.
        List<File> targetFiles = new ArrayList<>();

        File logDir = new File(logPath);
        if (!logDir.exists() || !logDir.isDirectory()) {
            return targetFiles;
        }

        File[] allFiles = logDir.listFiles();
        if (allFiles == null) return targetFiles;
        Set<String> targetDateSet = new HashSet<>(targetDates);

        for (File file : allFiles) {
            // Only the file name is lowercased, so the extension argument must already be
            // lowercase; "A.LOG" matches ".log".
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(extension)) {
                continue;
            }

            String fileName = file.getName();
            boolean addedByName = false;
            // 按文件名中包含的日期匹配
            for (String date : targetDates) {
                // A plain substring test, so the eight-digit date may sit anywhere in the name.
                // The first matching date adds the file once and stops the loop.
                if (fileName.contains(date)) {
                    targetFiles.add(file);
                    addedByName = true;
                    break;
                }
            }
            // The date fallback runs only when it is enabled and the name did not already match,
            // so no file is added twice.
            if (includeByLastModified
                    && !addedByName
                    && isLastModifiedInTargetDates(file, targetDateSet)) {
                // 文件名未匹配时，按文件修改日期兜底匹配
                targetFiles.add(file);
            }
        }

        // 按修改时间排序
        Collections.sort(targetFiles, (f1, f2) ->
                Long.compare(f1.lastModified(), f2.lastModified()));

        return targetFiles;
    }

    /**
     * Formats the file's modification time in the device's default zone as yyyyMMdd and checks it
     * against the set; a null file or an empty set yields false.
     */
    private static boolean isLastModifiedInTargetDates(File file, Set<String> targetDateSet) {
        if (file == null || targetDateSet == null || targetDateSet.isEmpty()) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(file.lastModified());
        synchronized (DATE_FORMAT) {
            return targetDateSet.contains(DATE_FORMAT.format(calendar.getTime()));
        }
    }

    private static List<String> parseTargetDates(StudentConfig.LogUploadConfig.TimeRange timeRange) {
        List<String> dates = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();

        // Any other type leaves the list empty, so nothing matches. A "specific" value is used as
        // given and must be in the eight-digit form to match. For "recent", a non-numeric value
        // makes parseInt throw to the caller.
        if ("recent".equals(timeRange.getType())) {
            int days = Integer.parseInt(timeRange.getValue());
            dates.addAll(buildRecentDates(days));
        } else if ("specific".equals(timeRange.getType())) {
            dates.add(timeRange.getValue());
        }

        return dates;
    }

    /**
     * Starts at today and steps back one calendar day per iteration, so 2 gives today and
     * yesterday; 0 or a negative count gives an empty list.
     */
    private static List<String> buildRecentDates(int days) {
        List<String> dates = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < days; i++) {
            synchronized (DATE_FORMAT) {
                dates.add(DATE_FORMAT.format(calendar.getTime()));
            }
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        return dates;
    }
}
