/*
 * Formats route durations given in seconds and distances given in metres as short Chinese text,
 * treating negative input as zero.
 */
package com.obroro.baike.util;

import java.text.DecimalFormat;

/**
 * Readable text for route times and lengths.
 */
public class AMapUtil {

    /**
     * Seconds as text: under a minute "45秒", under an hour "12分钟", otherwise "1小时5分钟".
     */
    public static String getFriendlyTime(int second) {
        if (second < 0) {
            second = 0;
        }
        if (second >= 3600) {
            int hour = second / 3600;
            // Minutes are the remainder after whole hours: 3900 s gives 1 hour and 300 / 60 = 5
            // minutes, and leftover seconds are dropped.
            int minute = second % 3600 / 60;
            return hour + "小时" + minute + "分钟";
        }
        if (second >= 60) {
            // Integer division truncates, so 119 s shows as "1分钟".
            return second / 60 + "分钟";
        }
        return second + "秒";
    }

    /**
     * Metres as text: under a kilometre "350米", otherwise kilometres with at most one decimal,
     * "1.2公里" or "3公里".
     */
    public static String getFriendlyLength(int lenMeter) {
        if (lenMeter < 0) {
            lenMeter = 0;
        }
        if (lenMeter < 1000) {
            return lenMeter + "米";
        }
        // "0.#" keeps at most one decimal and hides a trailing zero: 1240 m gives 1.24, shown as
        // "1.2公里", and 3000 m gives "3公里".
        return new DecimalFormat("0.#").format(lenMeter / 1000.0) + "公里";
    }
}
