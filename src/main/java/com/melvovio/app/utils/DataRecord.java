package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of data (a post, comment, user, speaker, setting or leaderboard entry) as string
 * values by field name.
 */
public class DataRecord {

    public final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public boolean has(String key) {
        return values.get(key) != null;
    }

    public String getString(String key) {
        return values.get(key);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
