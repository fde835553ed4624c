/*
 * Native module exposed to JavaScript as "AndroidWidget". Several methods write timer, break or
 * sign-in state to "AppPrefs" and then send ACTION_UPDATE_TIMER_UI to
 * TimerControlBroadcastReceiver so it can redraw from that state. Other methods clear the
 * notification, launch MainActivity, delay a callback, and export or wipe six preference files.
 * updateWidget always marks the user signed in, while stopWidget removes only the three timer
 * keys.
 */
package co.privelio.hourstimetracker.RNWidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import co.privelio.hourstimetracker.Constants;
import co.privelio.hourstimetracker.MainActivity;
import co.privelio.hourstimetracker.util.NotificationUtil;
import co.privelio.hourstimetracker.util.TimerControlBroadcastReceiver;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RNWidgetModule extends ReactContextBaseJavaModule {

    private static ReactApplicationContext reactContext;

    RNWidgetModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public void showToast(String message, int duration) {
        // duration goes straight to Toast, so JavaScript must pass Toast.LENGTH_SHORT (0) or
        // Toast.LENGTH_LONG (1).
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }

    @ReactMethod
    public void updateWidget(Double timerStart, Double breakStart, Double breakLength, Boolean showNotificationWidget) {
        // JavaScript numbers arrive as Double, and longValue truncates any fraction, so 1500.9
        // becomes 1500; a null argument throws when unboxed, before anything is written.
        long timerStartLong = timerStart.longValue();
        long breakStartLong = breakStart.longValue();
        long breakLengthLong = breakLength.longValue();
        SharedPreferences prefs = getReactApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk later, so a reader of
        // "AppPrefs" in this process sees the new values by the time the broadcast below is
        // handled.
        prefs.edit()
                .putLong(Constants.TIMER_START_KEY, timerStartLong)
                .putLong(Constants.BREAK_START_KEY, breakStartLong)
                .putLong(Constants.BREAK_LENGTH_KEY, breakLengthLong)
                .putBoolean(Constants.SHOW_NOTIFICATION_WIDGET, showNotificationWidget)
                .putBoolean(Constants.IS_USER_SIGNED_IN, true)
                .apply();
        // An explicit broadcast to the receiver class, delivered without needing an intent-filter
        // match.
        Intent intent = new Intent(getReactApplicationContext(), TimerControlBroadcastReceiver.class);
        intent.setAction(Constants.ACTION_UPDATE_TIMER_UI);
        getReactApplicationContext().sendBroadcast(intent);
    }

    @ReactMethod
    public void hideNotificationWidget() {
        NotificationUtil.clearNotificationWidget(getReactApplicationContext());
    }

    @ReactMethod
    public void stopWidget() {
        // Only the timer and break keys are removed; SHOW_NOTIFICATION_WIDGET and
        // IS_USER_SIGNED_IN keep their values.
        NotificationUtil.clearNotificationWidget(getReactApplicationContext());
        SharedPreferences prefs = getReactApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        prefs.edit()
                .remove(Constants.TIMER_START_KEY)
                .remove(Constants.BREAK_LENGTH_KEY)
                .remove(Constants.BREAK_START_KEY)
                .apply();

        // Same refresh broadcast as updateWidget, so the receiver redraws with the timer keys now
        // absent.
        Intent intent = new Intent(getReactApplicationContext(), TimerControlBroadcastReceiver.class);
        intent.setAction(Constants.ACTION_UPDATE_TIMER_UI);
        getReactApplicationContext().sendBroadcast(intent);
    }

    @Override
    public String getName() {
        return "AndroidWidget";
    }

    @ReactMethod
    public void wait(Double timeoutDouble, final Callback finishWaitListener) {
        // The no-argument Handler is bound to the calling thread's Looper, so the callback runs on
        // that thread after timeoutDouble milliseconds, truncated to a long, and fires once per
        // call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWaitListener.invoke();
            }
        }, timeoutDouble.longValue());
    }

    @ReactMethod
    public void runApp() {
        // From Android 10 on, show a notification instead of starting the activity from the background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationUtil.showLaunchAppNotification(getReactApplicationContext());
        } else {
            runTheApp(getReactApplicationContext());
        }
    }

    /**
     * NEW_TASK lets a non-activity context start it. SINGLE_TOP hands the intent to an existing
     * top instance through onNewIntent instead of creating another. Any exception from
     * startActivity is ignored, so this returns normally whether or not the activity starts.
     */
    public static void runTheApp(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {}
    }

    @ReactMethod
    public void setUserSignInStatus(Boolean isSignedIn) {
        // Unlike updateWidget, this writes only the sign-in flag, then sends the same UI refresh
        // broadcast.
        getReactApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(Constants.IS_USER_SIGNED_IN, isSignedIn)
                .apply();
        Intent intent = new Intent(getReactApplicationContext(), TimerControlBroadcastReceiver.class);
        intent.setAction(Constants.ACTION_UPDATE_TIMER_UI);
        getReactApplicationContext().sendBroadcast(intent);
    }

    @ReactMethod
    public void checkToMigrate(Promise promise) {
        Context context = getReactApplicationContext();
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences surveyPrefs = context.getSharedPreferences("SurveyPrefs", Context.MODE_PRIVATE);
        SharedPreferences earningsPrefs = context.getSharedPreferences("earnings-prefs", Context.MODE_PRIVATE);
        SharedPreferences dbPrefs = context.getSharedPreferences("DBPrefs", Context.MODE_PRIVATE);
        SharedPreferences analyticsPrefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        WritableMap map = new WritableNativeMap();

        map.merge(getSharedPreferencesItems(defaultPrefs));
        map.merge(getSharedPreferencesItems(appPrefs));
        map.merge(getSharedPreferencesItems(surveyPrefs));
        map.merge(getSharedPreferencesItems(earningsPrefs));
        map.merge(getSharedPreferencesItems(dbPrefs));
        map.merge(getSharedPreferencesItems(analyticsPrefs));
        promise.resolve(map);
    }

    @ReactMethod
    public void clearAllPrefs(Promise promise) {
        Context context = getReactApplicationContext();
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences surveyPrefs = context.getSharedPreferences("SurveyPrefs", Context.MODE_PRIVATE);
        SharedPreferences earningsPrefs = context.getSharedPreferences("earnings-prefs", Context.MODE_PRIVATE);
        SharedPreferences dbPrefs = context.getSharedPreferences("DBPrefs", Context.MODE_PRIVATE);
        SharedPreferences analyticsPrefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);

        clearSharedPreferencesItems(defaultPrefs);
        clearSharedPreferencesItems(appPrefs);
        clearSharedPreferencesItems(surveyPrefs);
        clearSharedPreferencesItems(earningsPrefs);
        clearSharedPreferencesItems(dbPrefs);
        clearSharedPreferencesItems(analyticsPrefs);
        promise.resolve(true);
    }

    /**
     * Converts each stored value to a bridge type by exact class match, rereading it through the
     * typed getter; the defaults never apply while the key exists.
     */
    private WritableMap getSharedPreferencesItems(SharedPreferences sharedPreferences) {
        WritableMap map = new WritableNativeMap();
        Map<String,?> allEntries = sharedPreferences.getAll();
        for (String key: allEntries.keySet()) {
            if (allEntries.get(key) == null) {
                continue;
            }
            if (allEntries.get(key).getClass().equals(Integer.class)) {
                map.putInt(key, sharedPreferences.getInt(key, 0));
            } else if (allEntries.get(key).getClass().equals(Long.class)) {
                // Longs become doubles, so values above 2^53 lose precision; for example,
                // 9007199254740993 arrives as 9007199254740992.
                map.putDouble(key, sharedPreferences.getLong(key, 0L));
            } else if (allEntries.get(key).getClass().equals(Float.class)) {
                map.putDouble(key, sharedPreferences.getFloat(key, 0f));
            } else if (allEntries.get(key).getClass().equals(String.class)) {
                map.putString(key, sharedPreferences.getString(key, ""));
            } else if (allEntries.get(key).getClass().equals(Boolean.class)) {
                map.putBoolean(key, sharedPreferences.getBoolean(key, false));
            } else {
                // Any class not matched above is read as a string set, the remaining type
                // SharedPreferences can store, and is sent as an array of strings.
                Set<String> set = sharedPreferences.getStringSet(key, new HashSet<String>());

                if (set != null) {
                    WritableArray writableArray = new WritableNativeArray();
                    for (String value : set) {
                        writableArray.pushString(value);
                    }
                    map.putArray(key, writableArray);
                }
            }
        }
        return map;
    }

    private void clearSharedPreferencesItems(SharedPreferences sharedPreferences) {
        // Get the list of keys from shared preferences
        for (String key: sharedPreferences.getAll().keySet()) {
            // Each key gets its own editor and asynchronous apply; the file is empty in memory
            // once the loop ends.
            sharedPreferences.edit().remove(key).apply();
        }
    }
}
