// Stand-in for React Native's ReactApplication (its Java side cannot load on the JVM): the
// application that owns the ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
