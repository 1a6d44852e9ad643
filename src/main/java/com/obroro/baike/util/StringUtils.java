/*
 * Validates user input with precompiled regular expressions for a mobile number, a resident ID and
 * a MAC address, and masks a phone number for display. The ID check adds a weighted checksum over
 * the first 17 digits after the pattern matches. Every check returns false for null.
 */
package com.obroro.baike.util;

import java.util.regex.Pattern;

/**
 * 字符串校验：手机号、身份证、MAC 地址
 */
public class StringUtils {

    /**
     * The second digit must be 3 to 9, so "12345678901" fails while "13812345678" passes.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern ID_CARD = Pattern.compile("^\\d{17}[\\dX]$");
    private static final Pattern MAC = Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    /** Weights of the first 17 digits in the GB 11643 checksum. */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /** Check character for each weighted sum modulo 11. */
    private static final char[] ID_CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean checkMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * An 18-character resident ID number whose last character (0-9 or upper-case X) matches the
     * checksum of the first 17 digits.
     */
    public static boolean checkIdCard(String idCard) {
        if (idCard == null || !ID_CARD.matcher(idCard).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Only digits reach this loop, because the pattern admits X at index 17 alone, so
            // charAt minus '0' is the digit's value.
            sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // The remainder, 0 to 10, picks the expected check character. An ID ending in lower-case x
        // already fails at the pattern.
        return ID_CHECK[sum % 11] == idCard.charAt(17);
    }

    /**
     * A colon-separated MAC address such as "C8:FD:19:3A:00:1B", in either case.
     */
    public static boolean checkMac(String mac) {
        return mac != null && MAC.matcher(mac).matches();
    }

    /**
     * The phone number with its middle four digits masked, "13812345678" gives "138****5678".
     * Anything shorter than 11 characters is returned unchanged.
     */
    public static String getBarrierPhone(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
