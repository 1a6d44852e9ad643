/*
 * Stores byte arrays in one file per key under the app's cache directory, with string, JSON and
 * Java-serialized object forms built on top. get returns one shared instance per directory path.
 * The synchronized byte-level put, getAsBinary and remove serialize file access on that instance,
 * and the typed overloads convert their value and then delegate to them. Failures are swallowed: a
 * failed write leaves no file and a failed read returns null. Two static helpers pack three
 * deposit amounts into one comma-joined string and unpack them again.
 */
package com.obroro.baike.pref;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用缓存目录下的文件缓存，每个key一个文件
 */
public class ACache {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String DEPOSIT_SEPARATOR = ",";
    /**
     * Keyed by absolute cache path, so every caller in the process gets the same instance and
     * therefore the same lock.
     */
    private static final Map<String, ACache> instances = new HashMap<>();

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    /**
     * The directory is only named here, not created; put creates it on first write. Synchronizing
     * on the map stops two threads from both creating an instance for the same path.
     */
    public static ACache get(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "ACache");
        synchronized (instances) {
            ACache cache = instances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                instances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /**
     * 押金、VIP会员、分红会员三种金额合成一个字符串保存在 "foregift" 下
     */
    public static String saveDeposit(String foregift, String vipNum, String bonusNum) {
        // Joins with commas, e.g. ("99", "199", "299") gives "99,199,299". A null amount becomes
        // the text null, and an amount that itself contains a comma shifts the later fields.
        return foregift + DEPOSIT_SEPARATOR + vipNum + DEPOSIT_SEPARATOR + bonusNum;
    }

    /**
     * 取出 saveDeposit 保存的金额：type "1" VIP会员，"2" 分红会员，其它为押金
     */
    public static String getDeposit(String deposit, String type) {
        // A null deposit throws NullPointerException here. String.split drops trailing empty
        // pieces, so "99,," yields just ["99"].
        String[] values = deposit.split(DEPOSIT_SEPARATOR);
        int index = 0;
        if ("1".equals(type)) {
            index = 1;
        } else if ("2".equals(type)) {
            index = 2;
        }
        // Falls back to the first value when there are fewer parts, e.g. "99" with type "2"
        // returns "99".
        if (index >= values.length) {
            index = 0;
        }
        return values[index];
    }

    private File file(String key) {
        // The file name is the decimal hashCode of the key, possibly negative, so the key text
        // itself never appears on disk.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, byte[] value) {
        if (!dir.exists()) {
            // The result of mkdirs is ignored; if the directory cannot be made, opening the file
            // throws and the catch below deletes any leftover.
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // Opening truncates an existing file, so a put replaces the old value.
            out = new FileOutputStream(file(key));
            out.write(value);
        } catch (IOException e) {
            // Deletes the partly written file, so a later read sees the key as missing rather than
            // getting a truncated value.
            file(key).delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public synchronized byte[] getAsBinary(String key) {
        File file = file(key);
        // A missing key returns null, while an empty stored value returns an empty array, not
        // null.
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Read errors come back as null, the same as a missing key.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * An argument typed as String picks this overload over put(key, Serializable), because String
     * is the more specific type, so strings are stored as plain UTF-8 text that round-trips
     * through getAsString whatever the platform's default charset is.
     */
    public void put(String key, String value) {
        put(key, value.getBytes(UTF_8));
    }

    public String getAsString(String key) {
        byte[] data = getAsBinary(key);
        return data == null ? null : new String(data, UTF_8);
    }

    public void put(String key, JSONObject value) {
        // Stored as JSON text, so it reads back through getAsString as well as getAsJSONObject.
        put(key, value.toString());
    }

    public JSONObject getAsJSONObject(String key) {
        String json = getAsString(key);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Malformed text is reported as null, like a missing key.
            return null;
        }
    }

    /**
     * Only values statically typed as Serializable rather than String come here, and their bytes
     * begin with Java's serialization stream header.
     */
    public void put(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // The object is serialized fully in memory before any file is touched, so a
            // serialization failure never leaves a half-written file.
            put(key, bytes.toByteArray());
        } catch (IOException e) {
            // On failure the old entry is removed too, so a failed put leaves the key empty rather
            // than keeping the previous value.
            remove(key);
        }
    }

    /**
     * put(key, Serializable) 存入的对象；put(key, String) 存入的为该字符串
     */
    public Object getAsObject(String key) {
        byte[] data = getAsBinary(key);
        if (data == null) {
            return null;
        }
        // 用 put(key, String) 存入的是文本，原样返回
        if (data.length < 2 || (data[0] & 0xFF) != 0xAC || (data[1] & 0xFF) != 0xED) {
            return new String(data, UTF_8);
        }
        try {
            // Reading back needs the class on the classpath with a matching serialVersionUID;
            // otherwise the exception is caught below and null is returned.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        // Returns false when no file existed for the key.
        return file(key).delete();
    }
}
