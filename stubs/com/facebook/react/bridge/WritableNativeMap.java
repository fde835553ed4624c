// Stand-in for React Native's WritableNativeMap, kept in a plain HashMap instead of native memory.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Holds values in a HashMap and returns a copy from toHashMap; putArray stores the array's list
 * form, not the array itself.
 */
public class WritableNativeMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        values.put(key, value.toArrayList());
    }

    @Override
    public void merge(WritableMap source) {
        values.putAll(source.toHashMap());
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }
}
