// Stand-in for React Native's ViewManager: a native view that JavaScript can render by its name.
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}
