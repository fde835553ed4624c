// Stand-in for React Native's ReactActivity: starts the application's React instance and runs
// the main component, which, with no JavaScript engine here, means logging its name.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ReactActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactInstanceManager();
        Log.i("ReactNative", "Running application \"" + getMainComponentName() + "\"");
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().getCurrentReactContext().onHostResume(this);
    }

    protected abstract String getMainComponentName();

    protected ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }
}
