// Stand-in for React Native's WritableArray: an array that is handed to JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushString(String value);

    ArrayList<Object> toArrayList();
}
