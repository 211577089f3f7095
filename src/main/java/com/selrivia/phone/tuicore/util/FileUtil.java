package com.selrivia.phone.tuicore.util;

import java.util.Locale;

/**
 * Files on the device.
 */
public class FileUtil {

    /** A size in bytes as B, KB, MB or GB, for example 1536 as "1.50KB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
