package com.selrivia.phone.tuicore.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Message times as the chat shows them: the time alone today, "昨天" and the time yesterday, the date earlier on.
 */
public class DateTimeUtil {

    public static String getTimeFormatText(Date date) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis();
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        if (date.getTime() >= today) return time;
        if (date.getTime() >= today - 24 * 3600 * 1000L) return "昨天 " + time;
        return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(date);
    }
}
