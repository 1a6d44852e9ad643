/*
 * Wraps AES in ECB mode without padding for encrypting and decrypting raw byte arrays with a
 * caller-supplied key. Any failure is logged and turned into a null return.
 */
package quasato.yuxi.com.bluelab.utils.quote;

import android.util.Log;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
    /**
     * The key must be a valid AES length (16, 24 or 32 bytes), and the data a multiple of 16
     * bytes, or the exception is caught and null returned.
     */
    public static byte[] encrypt(byte[] udata, byte[] ukey) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(ukey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(udata);
        } catch (Exception ex) {
            Log.w("mTag", "encrypt: error" + ex.getMessage(), new RuntimeException("encrypt error"));
        }
        return null;
    }

    public static byte[] decrypt(byte[] edata, byte[] ukey) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(ukey, "AES");
            // Zero-fills or truncates the input to 48 bytes, so a successful decrypt always
            // returns exactly 48 bytes whatever length was passed.
            edata = Arrays.copyOf(edata, 48);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(edata);
        } catch (Exception ex) {
            Log.w("mTag", "encrypt: error" + ex.getMessage(), new RuntimeException("encrypt error"));
        }
        return null;
    }
}
