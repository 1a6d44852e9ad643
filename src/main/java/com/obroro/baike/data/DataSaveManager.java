/*
 * Keeps timestamped values under string keys in a synchronized memory map and, from level 2, also
 * as text in ACache, so get can reload them after the map is lost.
 */
package com.obroro.baike.data;

import com.alibaba.fastjson.JSON;
import com.obroro.baike.App;
import com.obroro.baike.pref.ACache;

import java.util.HashMap;
import java.util.Map;

/**
 * 带过期时间的数据缓存。level 1 只存内存，level 2 及以上同时存入 ACache 文件
 */
public enum DataSaveManager {
    MANAGER;

    private static class Entry {
        final long time;
        final Object data;

        Entry(long time, Object data) {
            this.time = time;
            this.data = data;
        }
    }

    private final Map<String, Entry> memory = new HashMap<>();

    /**
     * @param timeout 有效时长（毫秒），小于等于 0 为不过期
     * @return 未过期的数据，没有时为 null
     */
    public synchronized <T> T get(String key, int level, long timeout, Class<T> clazz) {
        Entry entry = memory.get(key);
        if (entry == null && level >= 2) {
            String saved = ACache.get(App.self()).getAsString(key);
            if (saved != null) {
                // Stored text is "millis\njson"; with no newline split is -1, substring throws,
                // and the catch treats the value as missing.
                int split = saved.indexOf('\n');
                try {
                    long time = Long.parseLong(saved.substring(0, split));
                    entry = new Entry(time, JSON.parseObject(saved.substring(split + 1), clazz));
                    // The cached entry keeps its saved time, so a later get measures age from the
                    // original put.
                    memory.put(key, entry);
                } catch (RuntimeException e) {
                    entry = null;
                }
            }
        }
        if (entry == null || !clazz.isInstance(entry.data)) {
            return null;
        }
        // For example, saved at 1000 with timeout 500: at 1600 the age 600 exceeds it and null is
        // returned.
        if (timeout > 0 && System.currentTimeMillis() - entry.time > timeout) {
            return null;
        }
        return clazz.cast(entry.data);
    }

    public synchronized void put(String key, Object obj, int level) {
        long now = System.currentTimeMillis();
        memory.put(key, new Entry(now, obj));
        if (level >= 2) {
            ACache.get(App.self()).put(key, now + "\n" + JSON.toJSONString(obj));
        }
    }
}
