/*
 * Date helpers built on the default Calendar, so day bounds and day counts follow the device's
 * time zone. getDayBeginToDateObj is the base for the other day methods. The string variants turn
 * its result into epoch-millisecond text for SQL arguments, and calculateDifferenceDays aligns
 * both ends to midnight before counting. The formatting methods take a locale or the Context's
 * settings to write dates for display.
 */
package com.velveria.tdlink.ws.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day bounds, day and minute differences, and dates written for the user.
 */
public class DateUtils {

    private static final long MILLIS_PER_MINUTE = 60 * 1000L;

    /**
     * Clears the time-of-day fields and keeps the date in the default time zone.
     */
    public static Date getDayBeginToDateObj(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Epoch milliseconds of 00:00:00.000 of the day, as a decimal string for a query argument.
     */
    public static String getDayBeginToStringObj(Date date) {
        return String.valueOf(getDayBeginToDateObj(date).getTime());
    }

    /**
     * Epoch milliseconds of 23:59:59.999 of the day, as a decimal string for a query argument.
     */
    public static String getDayEndToStringObj(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDayBeginToDateObj(date));
        // Adding one calendar day, rather than a fixed 86,400,000 ms, keeps the bound right on
        // days with a daylight-saving shift. Subtracting 1 ms then gives the day's last
        // millisecond. Example: in UTC, a day starting at 0 ends at 86,399,999.
        cal.add(Calendar.DATE, 1);
        return String.valueOf(cal.getTimeInMillis() - 1);
    }

    public static Date getCurrentDateToDateObj() {
        return new Date();
    }

    /**
     * Calendar days from startDate to endDate; positive when endDate is later.
     */
    public static long calculateDifferenceDays(Date startDate, Date endDate) {
        Calendar start = Calendar.getInstance();
        start.setTime(getDayBeginToDateObj(startDate));
        Calendar end = Calendar.getInstance();
        end.setTime(getDayBeginToDateObj(endDate));
        long days = 0;
        // Steps one day at a time until the calendar dates match, so the count is exact across
        // month and year ends and daylight-saving changes, at one loop pass per day. Example: ends
        // three days apart take three steps and return 3; the same day skips the loop and returns
        // 0.
        int step = start.before(end) ? 1 : -1;
        while (isDifferenceDays(start, end)) {
            start.add(Calendar.DATE, step);
            days += step;
        }
        return days;
    }

    /**
     * Minutes from startMillis to endMillis, the part of a minute dropped.
     */
    public static long calculateDefferenceInMinutes(long startMillis, long endMillis) {
        // Example: 0 to 119,999 ms gives 1. Integer division truncates toward zero, so a negative
        // span also rounds toward 0.
        return (endMillis - startMillis) / MILLIS_PER_MINUTE;
    }

    /**
     * Minutes from startMillis to endMillis counted on whole clock minutes, so two times within
     * one clock minute give 0.
     */
    public static long calculateDefferenceInMinutes2(long startMillis, long endMillis) {
        // Example: 59,000 and 61,000 ms give 1 - 0 = 1, though they are only 2 s apart, while
        // 61,000 and 119,000 give 0.
        return endMillis / MILLIS_PER_MINUTE - startMillis / MILLIS_PER_MINUTE;
    }

    /**
     * True when the two calendars fall on different days.
     */
    public static boolean isDifferenceDays(Calendar cal1, Calendar cal2) {
        // Both fields are compared because DAY_OF_YEAR alone would match the same day in different
        // years.
        return cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)
                || cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static String getDateString(Context context, Locale locale, Date date, boolean showTime,
            boolean showSecond) {
        // The date part follows the locale's medium style, but the time part is always 24-hour.
        String text = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
        if (showTime) {
            text += " " + new SimpleDateFormat(showSecond ? "HH:mm:ss" : "HH:mm", locale).format(date);
        }
        return text;
    }

    public static String getTimeString(Context context, Date date) {
        // Follows the device's 12/24-hour setting, which is read through the Context.
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static String getYearMonthString(Context context, Locale locale, Date date) {
        // getBestDateTimePattern orders the year and the full month name as the locale writes
        // them.
        return new SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(locale, "yMMMM"), locale)
                .format(date);
    }

    public static String getMonthDateString(Context context, Date date) {
        // Takes the locale from the Context's resource configuration instead of a parameter.
        Locale locale = context.getResources().getConfiguration().locale;
        return new SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale)
                .format(date);
    }
}
