/*
 * Gives the React host one RNWidgetModule, built against whichever React context asks for the
 * package's modules.
 */
package co.privelio.hourstimetracker.RNWidget;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands the "AndroidWidget" module to React Native. It has no views.
 */
public class RNWidgetPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on every call, so each React context gets its own instance rather
        // than a shared one.
        return Collections.<NativeModule>singletonList(new RNWidgetModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
