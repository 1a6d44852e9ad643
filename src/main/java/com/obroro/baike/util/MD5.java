/*
 * Hashes text with MD5 and renders the 16-byte digest as lowercase hex, two characters per byte,
 * looked up in the HEX table.
 */
package com.obroro.baike.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests for request signatures.
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Same result as PHP's md5(): 32 lowercase hex digits of the MD5 of the UTF-8 bytes. Null is
     * hashed as the empty string.
     */
    public static String md5Php(String text) {
        if (text == null) {
            text = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // High nibble first; masking with 0x0f removes the sign bits that the shift
                // carries in for negative bytes, so byte 0xA7 (-89) gives 'a' then '7'.
                out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Neither exception is expected in practice, because every Java platform must provide
            // MD5 and UTF-8.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
