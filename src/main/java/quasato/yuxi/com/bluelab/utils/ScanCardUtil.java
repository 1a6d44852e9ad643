/*
 * Builds 16-byte card command frames that all start with the byte parsed from "fc" and carry a
 * token. It inherits the frame helpers and intToByte from BluetoothUtil. Numeric fields are split
 * into four bytes as in the parent's expiry builder, but byte order differs between methods.
 */
package quasato.yuxi.com.bluelab.utils;

import android.util.Log;

import quasato.yuxi.com.bluelab.utils.quote.HexUtils;

public class ScanCardUtil extends BluetoothUtil {

    /**
     * Parses the card number as a decimal long and writes its low 32 bits little-endian in bytes
     * 4-7, for example "258" giving 02 01 00 00, which is the reverse order from changeCardExpire.
     * Non-numeric text throws NumberFormatException, and a negative number makes intToByte throw.
     */
    public static byte[] writeCard(String cardNumber,byte[]token,byte index){
        long cardNumberLong = Long.parseLong(cardNumber);
        int time0 = (int) ((cardNumberLong) % 0x100);
        int time1 = (int) ((cardNumberLong >> 8) % 0x100);
        int time2 = (int) ((cardNumberLong >> 16) % 0x100);
        int time3 = (int) ((cardNumberLong >> 24) % 0x100);
        return new byte[]{HexUtils.hexStringToBytes("fc")[0], 0x01, 0x05, index,
                BluetoothUtil.intToByte(time0), BluetoothUtil.intToByte(time1), BluetoothUtil.intToByte(time2),
                BluetoothUtil.intToByte(time3), token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00, 0x00};
    }

    /**
     * Same layout as BluetoothUtil.changeExpire except for the first byte, with the seconds
     * written big-endian in bytes 4-7.
     */
    public static byte[] changeCardExpire(byte order,long expire,byte[] token) {
        long expireSeconds = expire/1000;
        int time0 = (int) ((expireSeconds) % 0x100);
        int time1 = (int) ((expireSeconds >> 8) % 0x100);
        int time2 = (int) ((expireSeconds >> 16) % 0x100);
        int time3 = (int) ((expireSeconds >> 24) % 0x100);

        Log.i(BluetoothUtil.class.getSimpleName(), "changeCardExpire: expire time "+expire+" time0 " + time0 + " time1 " +
                time1 + " time2 " + time2 + " time3 " + time3);

        return new byte[]{HexUtils.hexStringToBytes("fc")[0], 0x03, 0x05, order,
                BluetoothUtil.intToByte(time3), BluetoothUtil.intToByte(time2), BluetoothUtil.intToByte(time1),
                BluetoothUtil.intToByte(time0), token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00, 0x00};
    }

    public static byte[] queryCardNumber(byte[] token){
        return new byte[]{HexUtils.hexStringToBytes("fc")[0], 0x09, 0x01, 0x01, token[0],
                token[1], token[2], token[3], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00};
    }

    /**
     * Splits a token of at least 16 bytes over two frames: the first carries token bytes 8-15, the
     * second bytes 0-7. Each frame then adds the first four system bytes and a zero. Both rows of
     * the initial 2x16 allocation are replaced.
     */
    public static byte[][] getCardVerify(byte[] token, byte[] system){
        byte[][] verify = new byte[2][16];

        verify[0] = new byte[]{HexUtils.hexStringToBytes("fc")[0], HexUtils.hexStringToBytes("0d")[0],
                0x08, token[8], token[9], token[10], token[11], token[12], token[13], token[14],
                token[15], system[0], system[1], system[2], system[3], 0x00};
        verify[1] = new byte[]{HexUtils.hexStringToBytes("fc")[0], HexUtils.hexStringToBytes("0e")[0],
                0x08, token[0], token[1], token[2], token[3], token[4], token[5], token[6],
                token[7], system[0], system[1], system[2], system[3], 0x00};
        return verify;
    }
}
