/*
 * Robolectric tests that call RNWidgetModule's methods directly, as JavaScript would through the
 * bridge, then inspect what each leaves behind. They check the AppPrefs file, the timer and launch
 * notifications, the placed widgets' views, toasts, started services and activities, and the
 * logged headless task. The module under test is the one registered in the React host's current
 * context, not one built here. Most checks come after idling the main looper, because the widget
 * and notification updates they read may be posted there rather than done at once.
 */
package co.privelio.hourstimetracker.RNWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.privelio.hourstimetracker.AppWidget;
import co.privelio.hourstimetracker.Constants;
import co.privelio.hourstimetracker.MainActivity;
import co.privelio.hourstimetracker.R;
import co.privelio.hourstimetracker.util.NotificationUtil;
import co.privelio.hourstimetracker.util.TimerControlBroadcastReceiver;

import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNWidgetModuleTest {
    /**
     * With the default preferences file these five make up the six files that the migrate and
     * clear tests fill and inspect.
     */
    private static final List<String> FILES = Arrays.asList("AppPrefs", "SurveyPrefs", "earnings-prefs", "DBPrefs", "analytics");

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("AppPrefs", 0);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Taken from the host's context rather than constructed, so the tests call the same instance
     * JavaScript would reach.
     */
    private final RNWidgetModule module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
            .getCurrentReactContext().getNativeModule(RNWidgetModule.class);
    /**
     * Set by the lambdas handed to checkToMigrate and clearAllPrefs, so it holds the value the
     * last of them passed back.
     */
    private Object resolved;

    @Test
    public void headlessServiceGoesForegroundAndHandsTheExtrasToTheTask() {
        // A punch-in sent to the receiver is what starts RNWidgetService, and idling lets the
        // broadcast run so the service intent is queued.
        app.sendBroadcast(new Intent(app, TimerControlBroadcastReceiver.class).setAction(Constants.ACTION_PUNCH_IN));
        shadowOf(Looper.getMainLooper()).idle();
        // The service is built from that queued intent and given one start command with startId 1,
        // which is when the task is handed off and logged.
        ServiceController<RNWidgetService> service = Robolectric.buildService(RNWidgetService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The service must call startForeground with the headless notification id and a
        // notification showing the rn_communication_notification_message text.
        assertEquals(NotificationUtil.HEADLESS_NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.rn_communication_notification_message), shadowOf(foreground).getContentText());
        // The task settings are read back from the ReactNative log line, which holds the task key
        // AndroidWidget and the intent extras as a map.
        String task = ShadowLog.getLogsForTag("ReactNative").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("Headless task AndroidWidget data {")).findFirst().get();
        assertTrue(task, task.contains("operation=START_TIMER"));
        // The time in the task data is the stored timer start in double form, for example 1.7E12
        // rather than 1700000000000, matching the (double) cast on the stored long.
        assertTrue(task, task.contains("time=" + (double) prefs.getLong(Constants.TIMER_START_KEY, 0)));
        // The expected config is a 60000 ms timeout, allowed while the app is in the foreground,
        // and up to 3 retries 1000 ms apart.
        assertTrue(task, task.endsWith(" timeout 60000 ms, allowed in foreground true, retry 3 times, 1000 ms apart"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The ended service lets the lock go; the next event's sender holds a new one.
        service.destroy();
        app.sendBroadcast(new Intent(app, TimerControlBroadcastReceiver.class).setAction(Constants.ACTION_TOGGLE_BREAK));
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestWakeLock is the most recently made lock, so it being held proves the
        // toggle-break broadcast took a fresh one after destroy released the first.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void updateWidgetStoresTheTimerAndShowsItWhereAsked() {
        // Places one AppWidget so the module's redraw has a view to update.
        int id = shadowOf(widgets).createWidget(AppWidget.class, R.layout.custom_widget_signin);
        // A start ten minutes back: 600_000 ms is 10 × 60_000.
        double start = System.currentTimeMillis() - 600_000;
        // The arguments reach prefs as timer start, break start and break length, and the last one
        // decides whether the timer notification shows.
        module.updateWidget(start, 0.0, 60_000.0, true);
        shadowOf(Looper.getMainLooper()).idle();

        // JavaScript passes doubles and they are stored as longs; the cast matches because start
        // holds a whole number of milliseconds.
        assertEquals((long) start, prefs.getLong(Constants.TIMER_START_KEY, 0));
        assertEquals(0, prefs.getLong(Constants.BREAK_START_KEY, -1));
        assertEquals(60_000, prefs.getLong(Constants.BREAK_LENGTH_KEY, 0));
        // The signed-in flag reads true without being set in this test, so updateWidget marks the
        // user signed in too.
        assertTrue(prefs.getBoolean(Constants.IS_USER_SIGNED_IN, false));
        assertNotNull(timerNotification());
        View view = shadowOf(widgets).getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.stop_button).getVisibility());
        // A 60_000 ms break, exactly one minute, shows as the break_stop_1 string rather than a
        // count of minutes.
        assertEquals(app.getString(R.string.break_stop_1), ((TextView) view.findViewById(R.id.break_time)).getText().toString());

        // Same timer values with the last flag false, after which the timer notification must be
        // gone.
        module.updateWidget(start, 0.0, 60_000.0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(timerNotification());
    }

    @Test
    public void stopWidgetRemovesTheTimerKeysAndRedraws() {
        int id = shadowOf(widgets).createWidget(AppWidget.class, R.layout.custom_widget_signin);
        module.updateWidget((double) System.currentTimeMillis(), 0.0, 0.0, true);
        module.stopWidget();
        shadowOf(Looper.getMainLooper()).idle();

        // stopWidget removes the three timer keys rather than zeroing them, and it leaves the
        // signed-in flag set.
        assertFalse(prefs.contains(Constants.TIMER_START_KEY));
        assertFalse(prefs.contains(Constants.BREAK_START_KEY));
        assertFalse(prefs.contains(Constants.BREAK_LENGTH_KEY));
        assertTrue(prefs.getBoolean(Constants.IS_USER_SIGNED_IN, false));
        assertNull(timerNotification());
        // With no timer stored, the widget falls back to showing the punch-in button.
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById(R.id.punch_in_button).getVisibility());
    }

    @Test
    public void hideNotificationWidgetCancelsTheTimerNotificationOnly() {
        module.updateWidget((double) System.currentTimeMillis(), 0.0, 0.0, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Called after the idle, so the notification exists to be cancelled; the timer start key
        // must survive.
        module.hideNotificationWidget();

        assertNull(timerNotification());
        assertTrue(prefs.contains(Constants.TIMER_START_KEY));
    }

    @Test
    public void signInStatusPicksTheWidgetView() {
        int id = shadowOf(widgets).createWidget(AppWidget.class, R.layout.custom_widget_signin);
        // Signed in, the redraw uses the layout that has a punch-in button.
        module.setUserSignInStatus(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(widgets).getViewFor(id).findViewById(R.id.punch_in_button));

        module.setUserSignInStatus(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean(Constants.IS_USER_SIGNED_IN, true));
        // Signed out, the flag is written false and the redraw swaps to a layout with sign_in and
        // no punch_in_button.
        assertNull(shadowOf(widgets).getViewFor(id).findViewById(R.id.punch_in_button));
        assertNotNull(shadowOf(widgets).getViewFor(id).findViewById(R.id.sign_in));
    }

    @Test
    public void showToastShowsTheMessage() {
        // The duration is passed through unchanged, so LENGTH_LONG comes back as the toast's
        // duration.
        module.showToast("Saved", Toast.LENGTH_LONG);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void waitInvokesTheCallbackAfterTheDelay() {
        int[] calls = {0};
        // The delay arrives as a double of milliseconds, as from JavaScript, and the test ignores
        // whatever arguments the callback is given.
        module.wait(500.0, args -> calls[0]++);
        // At 499 ms the posted callback has not run; one more millisecond reaches 500 and it runs
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, calls[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, calls[0]);
    }

    @Test
    public void runAppPostsANotificationThatOpensMainActivity() {
        module.runApp();
        Notification launch = shadowOf(notifications).getNotification(NotificationUtil.LAUNCH_APP_NOTIFICATION_ID);
        // The notification's content intent must target MainActivity.
        Intent opened = shadowOf(launch.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Below Android 10 runApp starts the activity from the application context instead.
        RNWidgetModule.runTheApp(((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkToMigrateResolvesEveryEntryOfTheSixFiles() {
        // Each file gets one entry of a different type (int, long, float, string, boolean, string
        // set), so every value conversion into the result is checked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("count", 3).commit();
        prefs.edit().putLong("since", 1_700_000_000_000L).commit();
        app.getSharedPreferences("SurveyPrefs", 0).edit().putFloat("score", 2.5f).commit();
        app.getSharedPreferences("earnings-prefs", 0).edit().putString("currency", "EUR").commit();
        app.getSharedPreferences("DBPrefs", 0).edit().putBoolean("migrated", true).commit();
        app.getSharedPreferences("analytics", 0).edit().putStringSet("events", new HashSet<>(Arrays.asList("a", "b"))).commit();
        // All six files' entries come back in one flat map keyed by their own names, so the same
        // key used in two files could not appear twice.
        module.checkToMigrate(value -> resolved = value);

        Map<String, Object> map = ((com.facebook.react.bridge.WritableMap) resolved).toHashMap();
        assertEquals(6, map.size());
        assertEquals(3, ((Number) map.get("count")).intValue());
        // The long 1_700_000_000_000 comes back as a number equal to 1.7e12 when read as a double
        // with zero tolerance.
        assertEquals(1.7e12, ((Number) map.get("since")).doubleValue(), 0);
        // 2.5 is exact as both float and double, so a zero delta still passes after widening.
        assertEquals(2.5, ((Number) map.get("score")).doubleValue(), 0);
        assertEquals("EUR", map.get("currency"));
        assertEquals(true, map.get("migrated"));
        // The string set comes back as a list, and comparing it as a set ignores the order.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>((List<?>) map.get("events")));
    }

    @Test
    public void clearAllPrefsEmptiesTheSixFiles() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("count", 3).commit();
        for (String file : FILES) {
            app.getSharedPreferences(file, 0).edit().putString("key", file).commit();
        }
        // Resolves true once the default file and the five named files are empty.
        module.clearAllPrefs(value -> resolved = value);

        assertEquals(true, resolved);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        for (String file : FILES) {
            assertTrue(file, app.getSharedPreferences(file, 0).getAll().isEmpty());
        }
    }

    /**
     * Looks up the ongoing timer notification by its fixed id; null means none is posted.
     */
    private Notification timerNotification() {
        return shadowOf(notifications).getNotification(NotificationUtil.TIMER_WIDGET_NOTIFICATION_ID);
    }
}
