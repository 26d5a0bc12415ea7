/*
 * Formats and parses dates with SimpleDateFormat instances cached per thread and per pattern, so
 * each thread reuses its own formatter for a given pattern. A pattern that TypeConvert.isNull
 * rejects means "yyyy-MM-dd HH:mm:ss". A single lazily created Calendar backs the day-count
 * methods, which are synchronized on the class while they change it. Other helpers give the
 * weekday name of a date, tell whether now falls strictly inside a start/end window, and compute
 * the time a number of seconds ahead.
 */
package com.cloud.boot.util.date;

import com.cloud.boot.util.TypeConvert;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateTime {

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static void main(String[] args) {

    }

    /**
     * Each thread gets its own map from pattern to formatter, because SimpleDateFormat keeps
     * mutable parsing state and must not be shared across threads.
     */
    private static ThreadLocal<Map<String, DateFormat>> format = new ThreadLocal<Map<String, DateFormat>>();

    private static DateFormat getDateFormat(String date_format) {
        if (TypeConvert.isNull(date_format)) {
            date_format = DEFAULT_FORMAT;
        }
        Map<String, DateFormat> map = format.get();
        // The first call on a thread creates and stores the map along with the requested
        // formatter, so the later isNull check then finds the formatter present.
        if (null == map) {
            map = new HashMap<String, DateFormat>();
            map.put(date_format, new SimpleDateFormat(date_format));
            format.set(map);
        }
        if (TypeConvert.isNull(map.get(date_format))) {
            map.put(date_format, new SimpleDateFormat(date_format));
        }

        return map.get(date_format);
    }

    public static Long getTime() {
        return new Date().getTime();
    }

    public static String format() {
        return getDateFormat(null).format(new Date());
    }

    public static String format(Date date) {
        return getDateFormat(DEFAULT_FORMAT).format(date);
    }

    public static String format(String date_format) {
        return getDateFormat(date_format).format(new Date());
    }

    public static String format(String date_format, Date date) {
        return getDateFormat(date_format).format(date);
    }

    public static String format(String date_format, String date) throws ParseException {
        // Parses and re-formats with the same pattern, which normalises the text; for example,
        // unpadded fields gain leading zeros.
        return getDateFormat(date_format).format(getDateFormat(date_format).parse(date));
    }

    public static Date parse() throws ParseException {
        // Round-trips the current time through the pattern, which drops fields the pattern omits;
        // with the default pattern the milliseconds become zero.
        return getDateFormat(DEFAULT_FORMAT).parse(getDateFormat(DEFAULT_FORMAT).format(new Date()));
    }

    public static Date parse(String date_format) throws ParseException {
        // With "yyyy-MM-dd" the result is midnight of today in the default time zone.
        return getDateFormat(date_format).parse(getDateFormat(date_format).format(new Date()));
    }

    public static Date parse(String date_format, String date) throws ParseException {
        return getDateFormat(date_format).parse(date);
    }

    private static Calendar calendar = null;

    /**
     * Not synchronized itself; it is called only from the synchronized methods, which hold the
     * class lock while using the shared instance.
     */
    private static Calendar getCalendar() {
        if (null == calendar) {
            calendar = Calendar.getInstance();
        }
        return calendar;
    }

    public static synchronized int getCurrentMonthDay() {
        // Set day 1, then roll the day back by one. Roll wraps within the month without changing
        // the month, so it lands on the last day: 30 for April, and 28 or 29 for February.
        getCalendar().setTime(new Date());
        getCalendar().set(Calendar.DATE, 1);
        getCalendar().roll(Calendar.DATE, -1);

        return getCalendar().get(Calendar.DATE);
    }

    public static synchronized int getDaysByYearMonth(int year, int month) {

        getCalendar().set(Calendar.YEAR, year);
        // month is 1-based here and converted to Calendar's 0-based month; a leap-year February
        // yields 29.
        getCalendar().set(Calendar.MONTH, month - 1);
        getCalendar().set(Calendar.DATE, 1);
        getCalendar().roll(Calendar.DATE, -1);

        return getCalendar().get(Calendar.DATE);
    }

    // 取得指定日期是星期几
    public static String getDayOfWeekByDate(String date) {
        // Returns "-1" when the text does not parse as yyyy-MM-dd; otherwise it returns the
        // weekday as pattern "E" renders it, a short name in the default locale.
        String dayOfweek = "-1";
        try {
            DateFormat dateFormat = getDateFormat("yyyy-MM-dd");
            Date myDate = dateFormat.parse(date);
            DateFormat formatter = getDateFormat("E");
            dayOfweek = formatter.format(myDate);

        } catch (Exception e) {
            System.out.println("错误!");
        }
        return dayOfweek;
    }

    public static boolean isTimeout(String startTime, String endTime) {
        Date now = new Date();
        Date endDate = null;
        Date startDate = null;
        try {
            DateFormat dateFormat = getDateFormat(DEFAULT_FORMAT);
            endDate = dateFormat.parse(endTime);
            startDate = dateFormat.parse(startTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        // Returns false only when now is strictly after start and strictly before end; equal
        // instants, or a start that lies after the end, count as timed out.
        if (now.before(endDate) && now.after(startDate)) {
            return false;
        }
        return true;

    }

    /**
     * 获取当前时间second秒后的时间
     */
    public static synchronized Date getAfterSecond(int second) throws ParseException {

        Calendar calendar = Calendar.getInstance();
        // Starts from parse(), which is now with milliseconds dropped, then adds the seconds;
        // negative values move back in time.
        calendar.setTime(DateTime.parse());
        calendar.add(Calendar.SECOND, second);

        return calendar.getTime();
    }

    /**
     * 获取now后second秒后的时间
     */
    public static synchronized Date getAfterSecond(Date now, int second) {

        Calendar calendar = Calendar.getInstance();
        // Unlike the overload above, this one keeps the milliseconds of the given time.
        calendar.setTime(now);
        calendar.add(Calendar.SECOND, second);

        return calendar.getTime();
    }

}
