// Stand-in for React Native's ReactInstanceManager: no JavaScript engine runs here, so the
// instance is the one ReactApplicationContext holding every native module of every package.
package com.facebook.react;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext currentReactContext;

    ReactInstanceManager(Context application, List<ReactPackage> packages) {
        currentReactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(currentReactContext)) {
                currentReactContext.registerNativeModule(module);
                Log.i("ReactNative", "Created native module " + module.getName());
            }
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }
}
