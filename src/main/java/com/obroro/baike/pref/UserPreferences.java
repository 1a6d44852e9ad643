/*
 * Reads and writes the signed-in user's id, access token and mobile number as strings in one
 * private SharedPreferences file opened in the constructor. Each accessor returns a new
 * StringPrefField bound to that file and one key, so every read sees the current stored value, and
 * clear() removes every key in the file at once.
 */
package com.obroro.baike.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.obroro.baike.Config;

import org.androidannotations.annotations.EBean;

/**
 * 登录用户信息，保存在名为 {@link Config#PREF_USER} 的 SharedPreferences 中
 */
@EBean
public class UserPreferences {

    private final SharedPreferences sp;

    public UserPreferences(Context context) {
        sp = context.getSharedPreferences(Config.PREF_USER, Context.MODE_PRIVATE);
    }

    public StringPrefField userId() {
        return new StringPrefField(sp, "userId");
    }

    public StringPrefField accessToken() {
        return new StringPrefField(sp, "accessToken");
    }

    public StringPrefField mobileNo() {
        return new StringPrefField(sp, "mobileNo");
    }

    public void clear() {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // reads right after see the cleared state.
        sp.edit().clear().apply();
    }

    /**
     * 一个字符串配置项
     */
    public static class StringPrefField {
        private final SharedPreferences sp;
        private final String key;

        StringPrefField(SharedPreferences sp, String key) {
            this.sp = sp;
            this.key = key;
        }

        /**
         * @return 保存的值，没有时为 null
         */
        public String get() {
            return getOr(null);
        }

        public String getOr(String defaultValue) {
            return sp.getString(key, defaultValue);
        }

        public void put(String value) {
            // apply() stores the value in memory immediately and persists it asynchronously.
            sp.edit().putString(key, value).apply();
        }
    }
}
