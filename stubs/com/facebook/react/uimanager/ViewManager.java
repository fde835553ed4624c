// Stand-in for React Native's ViewManager: a native view that JavaScript can render. This app and
// the splash library hand the React host none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
