// Stand-in for React Native's WritableMap: a map that is handed to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putArray(String key, WritableArray value);

    void merge(WritableMap source);

    HashMap<String, Object> toHashMap();
}
