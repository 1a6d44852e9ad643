/*
 * Formats a count of seconds as Chinese hours, minutes and seconds text, using integer division
 * and remainders.
 */
package com.obroro.baike.util;

/**
 * 时间格式化
 */
public class TimeUtils {

    /**
     * A duration in seconds as Chinese text, leading zero units left out: 3725 gives "1小时2分5秒",
     * 125 gives "2分5秒", 5 gives "5秒".
     */
    public static String parseTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hour = seconds / 3600;
        // Minutes within the hour: 3725 % 3600 = 125, and 125 / 60 = 2.
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        StringBuilder builder = new StringBuilder();
        if (hour > 0) {
            builder.append(hour).append("小时");
        }
        // Minutes are written whenever hours are, even at zero: 3605 gives "1小时0分5秒".
        if (hour > 0 || minute > 0) {
            builder.append(minute).append("分");
        }
        builder.append(second).append("秒");
        return builder.toString();
    }
}
