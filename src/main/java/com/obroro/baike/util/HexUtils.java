package com.obroro.baike.util;

/**
 * Bytes to hex text and back, for the lock's Bluetooth frames.
 */
public class HexUtils {

    /**
     * Two lowercase hex digits per byte, e.g. {0x06, (byte) 0xA2} gives "06a2". Null or empty input
     * gives null.
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length <= 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder(src.length * 2);
        for (byte b : src) {
            int v = b & 0xff;
            if (v < 0x10) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(v));
        }
        return builder.toString();
    }

    /**
     * Hex text in either case to bytes, "06A2" gives {0x06, (byte) 0xA2}. Null or empty input gives
     * null; an odd trailing digit is dropped. The text must hold hex digits only.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.length() == 0) {
            return null;
        }
        String hex = hexString.toUpperCase();
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
