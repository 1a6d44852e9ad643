/*
 * Builds the fixed 16-byte command frames sent to a device and parses two of its reply formats,
 * all as static helpers. Most builders copy a four-byte token into a fixed slot and pad the rest
 * with zeros. The second reply parser returns four bytes, which is exactly the token length the
 * builders need. The class extends the quote BluetoothUtil to reuse intToByte for time fields. Its
 * own getVerifyOrder and checkMac hide the parent's static versions when called through this
 * class.
 */
package quasato.yuxi.com.bluelab.utils;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quasato.yuxi.com.bluelab.utils.quote.HexUtils;

public class BluetoothUtil extends quasato.yuxi.com.bluelab.utils.quote.BluetoothUtil {
    /**
     * Accepts exactly six two-hex-digit groups joined by colons, in either case, and returns false
     * for null instead of throwing.
     */
    public static boolean checkMac(String mac) {
        if (mac == null) {
            return false;
        }

        String regex = "^[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(mac);
        return m.matches();
    }

    /**
     * Concatenates the first four bytes as signed decimals with no separator, so {1,-2,3,4} gives
     * "1-234"; fewer than four bytes throws ArrayIndexOutOfBoundsException.
     */
    public static String tokenToString(byte[]token) {
        return ""+token[0]+token[1]+token[2]+token[3];
    }

    /**
     * This is the only token builder that checks its input, throwing unless the token is exactly
     * four bytes. It writes a four-byte header, the token in bytes 4-7 and zeros in 8-15.
     */
    public static byte[] getRecursionTimes(byte[] token) {
        if (token == null || token.length != 4) {
            throw new RuntimeException("getRecursionTimes token is null or token length is not 4");
        }
        byte[] sends = new byte[16];
        sends[0] = HexUtils.hexStringToBytes("e8")[0];
        sends[1] = HexUtils.hexStringToBytes("0b")[0];
        sends[2] = HexUtils.hexStringToBytes("01")[0];
        sends[3] = HexUtils.hexStringToBytes("01")[0];
        for (int i = 0; i < 4; i++)
            sends[4 + i] = token[i];
        for (int i = 8; i < 16; i++)
            sends[i] = 0x00;
        return sends;
    }

    /**
     * Parses comma-separated decimal text into bytes, narrowing each value by cast, so "255"
     * becomes -1 and "256" becomes 0. An empty field, a space or a non-number throws
     * NumberFormatException.
     */
    public static byte[] fromIntArray(String text) {
        String[] ss = text.split(",");
        byte[] ret = new byte[ss.length];
        if (ss.length != ret.length)
            return ret;

        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(ss[i]);
        }
        return ret;
    }

    /**
     * Writes each byte unsigned, so {-1,2} gives "255,2", which fromIntArray reads back to the
     * same bytes; an empty array gives an empty string.
     */
    public static String toIntArray(byte[] bs) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bs.length; i++) {
            stringBuilder.append(bs[i]&0xff);
            if (i != bs.length - 1)
                stringBuilder.append(",");
        }
        return stringBuilder.toString();
    }
    /**
     * Puts the header 05 06 01 in bytes 0-2, the caller's order byte in byte 3, the token in bytes
     * 4-7 and zeros after.
     */
    public static byte[] createTemptPass(byte[] token,byte order) {
        return new byte[]{
                0X05, 0X06, 0X01,order,
                token[0], token[1],
                token[2], token[3],
                0X00, 0X00, 0X00, 0X00,
                0X00, 0X00, 0X00, 0X00};
    }

    /**
     * Same layout as getRecursionTimes but with second byte 0x09, and with no check on the token
     * length.
     */
    public static byte[] recursionNext(byte[] token) {
        return new byte[]{HexUtils.hexStringToBytes("e8")[0], 0x09, 0x01, 0x01, token[0], token[1],
                token[2], token[3], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    /**
     * Puts order in byte 3, the first six pass bytes in 4-9 and the token in 10-13. A pass shorter
     * than six or a token shorter than four throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] changeTimePass(byte order,byte[] token, byte[] pass) {
        return new byte[]{HexUtils.hexStringToBytes("E8")[0],
                0x01, 0x07, order,
                pass[0],pass[1],pass[2],pass[3],pass[4],pass[5],
                token[0], token[1],
                token[2], token[3],
                0X00, 0X00};
    }

    /**
     * 通过指令获取电池参数
     */
    public static byte[] getBattery(byte[] token) {

        return new byte[]{0x02, 0x01, 0x01, 0x01, token[0], token[1],
                token[2], token[3], 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00};
    }

    /**
     * Splits the current Unix seconds into four bytes and writes them big-endian into bytes 3-6,
     * time3 highest first, for example 0x01020304 giving 01 02 03 04. Each part is 0-255, so
     * intToByte accepts it.
     */
    public static byte[] timeSynchronization(byte[] token) {
        long curret = (int) (System.currentTimeMillis() / 1000);

        int time0 = (int) ((curret) % 0x100);
        int time1 = (int) ((curret >> 8) % 0x100);
        int time2 = (int) ((curret >> 16) % 0x100);
        int time3 = (int) ((curret >> 24) % 0x100);
        Log.i(BluetoothUtil.class.getSimpleName(), "timeSynchronization: current time " + curret + " time0 "
                + time0 + " time1 " + time1 + " time2 " + time2 + " time3 " + time3);
        return new byte[]{0x06, 0x03, 0x04, intToByte(time3), intToByte(time2), intToByte(time1),
                intToByte(time0), token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    /**
     * Divides milliseconds down to whole seconds, so 1000000 ms becomes 1000 s (0x3E8) and bytes
     * 4-7 read 00 00 03 E8. A negative expire yields negative parts, which make intToByte throw.
     */
    public static byte[] changeExpire(byte order,long expire,byte[] token) {
        byte[] s = new byte[16];
        long expireSeconds = expire/1000;
        int time0 = (int) ((expireSeconds) % 0x100);
        int time1 = (int) ((expireSeconds >> 8) % 0x100);
        int time2 = (int) ((expireSeconds >> 16) % 0x100);
        int time3 = (int) ((expireSeconds >> 24) % 0x100);

        Log.i(BluetoothUtil.class.getSimpleName(), "changeExpire: expire time "+expire+" time0 " + time0 + " time1 " +
                time1 + " time2 " + time2 + " time3 " + time3);

        s[0] = HexUtils.hexStringToBytes("e8")[0];
        s[1] = 0x03;
        s[2] = 0x05;
        s[3] = order;
        s[4] = BluetoothUtil.intToByte(time3);
        s[5] = BluetoothUtil.intToByte(time2);
        s[6] = BluetoothUtil.intToByte(time1);
        s[7] = BluetoothUtil.intToByte(time0);
        s[8] = token[0];
        s[9] = token[1];
        s[10] = token[2];
        s[11] = token[3];
        s[12] = 0x00;
        s[13] = 0x00;
        s[14] = 0x00;
        s[15] = 0x00;
        return s;
    }

    /**
     * Accepts only replies of at least seven bytes starting 06 02 and returns bytes 3-6 unchanged.
     * Any other reply returns null, so callers must check before using the result as a token.
     */
    public static byte[] getVerifyOrder(byte[] result) {
        if (result.length < 7 || result[0] != 0x06 || result[1] != 0x02) {
            return null;
        }
        return new byte[]{result[3], result[4], result[5], result[6]};
    }

    /**
     * Throws on fewer than 13 bytes or a prefix other than 06 02. Otherwise it returns true
     * exactly when byte 12 is zero.
     */
    public static boolean getLockStatus(byte[] result) {
        if (result.length < 13) {
            throw new RuntimeException("the length is not right");
        }
        boolean status = false;
        if (result[0] == 0x06 && result[1] == 0x02) {
            status = result[12] == 0;
        } else {
            throw new RuntimeException("order not fit the first params" + HexUtils.bytesToHexString(result));
        }

        return status;
    }

    /**
     * The only frame that needs no input: header 06 01 01 01 followed by zeros.
     */
    public static byte[] getFirstSend() {

        return new byte[]{0x06, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00};
    }

    /**
     * Puts pass bytes 0-5 in frame bytes 3-8 and token bytes 0-3 in 9-12. The trailing comma in
     * the initializer adds no element, so the length stays 16.
     */
    public static byte[] unlock(byte[] token, byte[] pass) {
        if (token == null) {
            throw new RuntimeException("unlock : token is null");
        }
        if (token.length < 4) {
            throw new RuntimeException("unlock : token length is short than 4 !");
        }

        if (pass == null) {
            throw new RuntimeException("unlock : pass is null");
        }
        if (pass.length < 6) {
            throw new RuntimeException("unlock : pass length less than 6 !");
        }

        return new byte[]{0x05, 0x01, 0x06, pass[0],
                pass[1], pass[2], pass[3],
                pass[4], pass[5], token[0],
                token[1], token[2], token[3],
                0x00, 0x00, 0x00,};
    }

    /**
     * Unlike unlock, nothing is checked, so a token shorter than four bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] requestLockSatus(byte[] token) {
        byte[] sends = new byte[16];
        sends[0] = 0x05;
        sends[1] = 0x0e;
        sends[2] = 0x01;
        sends[3] = 0x01;

        sends[4] = token[0];
        sends[5] = token[1];
        sends[6] = token[2];
        sends[7] = token[3];
        sends[8] = 0x00;
        sends[9] = 0x00;
        sends[10] = 0x00;
        sends[11] = 0x00;
        sends[12] = 0x00;
        sends[13] = 0x00;
        sends[14] = 0x00;
        sends[15] = 0x00;
        return sends;
    }

}
