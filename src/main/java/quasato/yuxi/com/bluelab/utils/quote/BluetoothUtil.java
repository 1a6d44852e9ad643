/*
 * Holds the base frame helpers shared by the subclasses. These cover answering a three-byte
 * challenge, MAC parsing, and packing the system time and a 16-bit use time into frames. Times are
 * encoded as yyMMddHHmm with each two-digit pair stored as a byte of equal decimal value, and
 * getDeviceTime decodes that same form. intToByte converts numbers in 0-255 into bytes.
 */
package quasato.yuxi.com.bluelab.utils.quote;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothUtil {

    public static final boolean showLog = true;

    /**
     * 密码通用的获取方式
     */
    public static byte[] getVerifyOrder(byte[] result) {
        if (result.length < 6)
            Log.e("mTag", "get verify order error     ", new RuntimeException("result bytes length less than 6 "));

        // Masking makes each value 0-255, so the right shifts below bring in zeros, which the
        // 8-bit rotation needs.
        int result1 = result[3] & 0xff;
        int result2 = result[4] & 0xff;
        int result3 = result[5] & 0xff;

        Log.i(BluetoothUtil.class.getSimpleName(), "getVerifyOrder: s1 :"+result1+" s2 "+result2+" s3 "+result3);

        // Each result is an 8-bit left rotation of the XOR of two challenge bytes, by 2, 3 and 5
        // bits; % 0x100 drops bits pushed past bit 7. Example: s1=0x01, s2=0x03 gives XOR 0x02,
        // and rotating by 2 gives r1=0x08. The reply keeps bytes 0-1 of the input, sets byte 2 to
        // 0x03 and zero-fills the rest.
        int r1 = (((result1 ^ result2) << 2) | ((result1 ^ result2) >> 6)) % 0x100;
        int r2 = (((result2 ^ result3) << 3) | ((result2 ^ result3) >> 5)) % 0x100;
        int r3 = (((result1 ^ result3) << 5) | ((result1 ^ result3) >> 3)) % 0x100;
        Log.i(BluetoothUtil.class.getSimpleName(), "getVerifyOrder: r1 "+r1+" r2 "+r2+" r3 "+r3);
        return new byte[]{result[0], result[1], 0x03,
                (byte) r1,
                (byte) r2,
                (byte) r3,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00};
    }

    /**
     * Six colon-separated two-hex-digit groups only; null returns false.
     */
    public static  boolean checkMac(String mac) {
        if (mac == null) {
            return false;
        }

        String regex = "^[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(mac);
        return m.matches();
    }

    /**
     * 获取系统时间
     */
    public static byte[] getSystemTime() {

        long current = System.currentTimeMillis();

        // Formats local time as ten digits, two each for year, month, day, hour and minute.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmm");
        String dateString = formatter.format(current);
        Log.i(BluetoothUtil.class.getSimpleName(), "getSystemTime: " + dateString);
        byte[] sends = new byte[5];
        for (int i = 0; i < sends.length; i++) {
            // Each digit pair is parsed as decimal and passed through intToByte, so "23" becomes
            // the byte 23 (0x17) and not the pair 0x23.
            sends[i] = BluetoothUtil.intToByte(Integer.parseInt(dateString.substring(i * 2, (i + 1) * 2)));
        }
        return sends;

    }

    /**
     * Builds two hex digits from i/16 and i%16 and parses them, so for 0-255 the result equals
     * (byte) i, for example 200 giving "c8" and then -56. Outside that range charAt throws
     * StringIndexOutOfBoundsException.
     */
    public static byte intToByte(int i) {
        char highDigit = "0123456789abcdef".charAt(i / 16);
        char lowDigit = "0123456789abcdef".charAt(i % 16);
        return HexUtils.hexStringToBytes(String.valueOf(highDigit) + String.valueOf(lowDigit))[0];
    }

    /**
     * 数组化mac地址
     */
    public static byte[] getMacByte(String mac) {
        if (!checkMac(mac)) {
            return null;
        }

        // With the colons removed, a valid address leaves twelve hex digits, which become six
        // bytes.
        String macReplace = mac.replace(":", "");
        Log.i("mac", "getMacByte: " + macReplace);
        return HexUtils.hexStringToBytes(macReplace);
    }

    /**
     * Writes time big-endian in two bytes, for example 300 giving 01 2C. The value must be
     * 0-65535, or intToByte throws on the high part.
     */
    public static byte[] getSetTimeByte(int time) {

        byte[] byte16 = new byte[2];
        byte16[0] = intToByte(time / 0x100);
        byte16[1] = intToByte(time % 0x100);
        return byte16;

    }

    /**
     * Copies two device-type bytes, sets byte 2 to 0x0b and zeros the rest.
     */
    public static byte[] getConfirmConnect(byte[] deviceType) {
        if (deviceType == null || deviceType.length < 2) {
            throw new RuntimeException("in correct device type");
        }
        byte[] conf = new byte[16];
        conf[0] = deviceType[0];
        conf[1] = deviceType[1];
        conf[2] = 0x0b;
        for (int i = 3; i < 16; i++) {
            conf[i] = 0x00;
        }
        return conf;
    }

    /**
     * Layout: bytes 0-1 are the device type, byte 2 is 0x06, bytes 3-7 are the five getSystemTime
     * bytes, bytes 8-9 are the use time big-endian, and bytes 10-15 are the first six pass bytes.
     */
    public static byte[] getSetUseTimeByte(byte[] deviceType, int useTime, byte[] pass) {
        if (deviceType == null || deviceType.length < 2 || pass == null || pass.length < 6)
            throw new RuntimeException(" error params when get set use time byte ");
        byte[] time = new byte[16];
        time[0] = deviceType[0];
        time[1] = deviceType[1];
        time[2] = 0x06;

        byte[] times = BluetoothUtil.getSystemTime();

        for (int i = 0; i < times.length; i++) {
            time[i + 3] = times[i];
        }
        byte[] timeUse = BluetoothUtil.getSetTimeByte(useTime);
        time[8] = timeUse[0];
        time[9] = timeUse[1];

        for (int i = 0; i < 6; i++) {
            time[10 + i] = pass[i];
        }
        return time;
    }

    /**
     * Reverses getSystemTime: each byte is read unsigned and zero-padded to two decimal digits,
     * for example 5 giving "05". The ten digits are then parsed with hour pattern kk (1-24). Null,
     * a length other than five, or unparseable text returns null.
     */
    public static Date getDeviceTime(byte[] time) {

        if (time != null && time.length == 5) {

            int time0 = time[0] & 0xFF;
            int time1 = time[1] & 0xFF;
            int time2 = time[2] & 0xFF;
            int time3 = time[3] & 0xFF;
            int time4 = time[4] & 0xFF;
            String t = "" + (time0 < 10 ? "0" + time0 : time0)
                    + (time1 < 10 ? "0" + time1 : time1)
                    + (time2 < 10 ? "0" + time2 : time2)
                    + (time3 < 10 ? "0" + time3 : time3)
                    + (time4 < 10 ? "0" + time4 : time4);
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMddkkmm");
            Log.i(BluetoothUtil.class.getSimpleName(), "getDeviceTime: time 3 "+time3+" time 4 "+time4);
            try {
                return formatter.parse(t);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }
}
