/*
 * Converts between epoch-second stamps, formatted text and midnights in the JVM's default zone.
 * judgeExceedDays is measured against nowByStamp. timeStamp alone returns milliseconds, so its
 * results must not be compared with the second-based values of the other methods.
 */
package com.prinono.dentalstation.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Time helpers. Stamps are epoch seconds in the system time zone, except timeStamp, which gives
 * milliseconds.
 */
public class DateUtil {

    /**
     * 86400 seconds. Declaring it long makes days * DAY_SECONDS long arithmetic, so large day
     * counts cannot overflow int.
     */
    private static final long DAY_SECONDS = 24 * 60 * 60;

    /**
     * 当前时间戳（秒）
     */
    public static long nowByStamp() {
        // Integer division drops the fraction, e.g. 1700000000999 ms gives 1700000000.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 秒级时间戳按格式转字符串, e.g. "yyyyMMddHHmmss"
     */
    public static String stampToDate(long stamp, String pattern) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(stamp), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 日期字符串加时间（如 "2024-05-01" 和 "00:00:00"）转秒级时间戳
     */
    public static Long getTimeByStrDate(String date, String time) {
        // The date and time are joined with one space before parsing, and the parsed Date's
        // milliseconds are cut down to whole seconds.
        return cn.hutool.core.date.DateUtil.parse(date + " " + time).getTime() / 1000;
    }

    /**
     * 秒级时间戳距今是否超过指定天数，空时间戳视为未超过
     */
    public static boolean judgeExceedDays(int days, Long stamp) {
        if (stamp == null) {
            return false;
        }
        // The test is strictly greater than: with days 1, a stamp exactly 86400 seconds old does
        // not count as exceeding.
        return nowByStamp() - stamp > days * DAY_SECONDS;
    }

    /**
     * 指定天数前那一天零点的秒级时间戳
     */
    public static Long NumberOfDaysStartUnixTime(int days) {
        // days 0 gives today's midnight. A negative count gives a midnight in the future.
        return LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * 指定日期零点的毫秒时间戳（与 File.lastModified 同单位）
     */
    public static long timeStamp(int year, int month, int day) {
        return LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

}
