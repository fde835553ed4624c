// Stand-in for React Native's Arguments: turns a Bundle of strings and numbers into a map for
// JavaScript, where every number is a double.
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else {
                throw new IllegalArgumentException("Could not convert " + key + " of " + value);
            }
        }
        return map;
    }
}
