/*
 * Robolectric tests that drive the home-screen widget and the timer notification end to end. They
 * place AppWidget views, click their buttons or send actions to TimerControlBroadcastReceiver,
 * then read AppPrefs, the services and activities started, the posted notifications and the
 * redrawn views. AppPrefs is the state the receiver, the widget and the notification all share.
 * Each click or broadcast is followed by idling the main looper so the work it posts has finished
 * before anything is read.
 */
package co.privelio.hourstimetracker;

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
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.privelio.hourstimetracker.RNWidget.RNWidgetService;
import co.privelio.hourstimetracker.util.NotificationUtil;
import co.privelio.hourstimetracker.util.TimerControlBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("AppPrefs", 0);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void placedWidgetsShowSignInThenTimerWhenUpdated() {
        // Two widgets with the plain layout; before sign-in they show a layout without
        // punch_in_button.
        int[] ids = shadowOf(widgets).createWidgets(AppWidget.class, R.layout.custom_widget, 2);
        View signIn = shadowOf(widgets).getViewFor(ids[1]);
        assertNull(signIn.findViewById(R.id.punch_in_button));
        click(signIn, R.id.sign_in);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putBoolean(Constants.IS_USER_SIGNED_IN, true).commit();
        // An explicit ACTION_APPWIDGET_UPDATE for both ids, sent after the flag is set, so each
        // widget redraws with the signed-in controls.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, AppWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            View view = shadowOf(widgets).getViewFor(id);
            assertEquals(View.VISIBLE, view.findViewById(R.id.punch_in_button).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.stop_button).getVisibility());
            // With no timer stored, the break line shows the paused string and the timer shows
            // 00:00.
            assertEquals(app.getString(R.string.paused), text(view, R.id.break_time));
            assertEquals("00:00", text(view, R.id.timer));
        }
    }

    @Test
    public void punchInStoresStartTellsJavaScriptAndShowsTheRunningTimer() {
        int id = signedInWidget();
        click(shadowOf(widgets).getViewFor(id), R.id.punch_in_button);

        long start = prefs.getLong(Constants.TIMER_START_KEY, 0);
        assertTrue(start > 0);
        assertEquals(0, prefs.getLong(Constants.BREAK_LENGTH_KEY, -1));
        // The first service start queued since the test began, which here is the punch-in's.
        Bundle sent = shadowOf(app).getNextStartedService().getExtras();
        assertEquals("START_TIMER", sent.getString("operation"));
        // The service gets the exact stored start, so JavaScript and the widget work from one
        // start time.
        assertEquals(start, sent.getLong("time"));
        assertEquals(R.layout.custom_notif, notification().contentView.getLayoutId());
        View view = shadowOf(widgets).getViewFor(id);
        assertEquals(View.GONE, view.findViewById(R.id.punch_in_button).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.stop_button).getVisibility());
        // Only the prefix is checked, because the rest is a clock time that depends on when the
        // test runs.
        assertTrue(text(view, R.id.start_time).startsWith("Started at "));
    }

    @Test
    public void breakButtonStartsThenEndsABreakAndAddsItToTheTotal() {
        int id = signedInWidget();
        click(shadowOf(widgets).getViewFor(id), R.id.punch_in_button);
        click(shadowOf(widgets).getViewFor(id), R.id.break_button);
        // The break start is both stored and sent to the service as breakStart, and the button
        // label flips to end_break.
        long breakStart = prefs.getLong(Constants.BREAK_START_KEY, 0);
        assertTrue(breakStart > 0);
        assertEquals(breakStart, lastStartedService().getLong("breakStart"));
        assertEquals(app.getString(R.string.end_break), text(shadowOf(widgets).getViewFor(id), R.id.break_button));

        // As if the break had begun two minutes ago.
        prefs.edit().putLong(Constants.BREAK_START_KEY, breakStart - 120_000).commit();
        // Ending the break turns now minus the stored start into a length, about 120_000 ms here
        // added to the earlier 0, and removes the start key.
        click(shadowOf(widgets).getViewFor(id), R.id.break_button);
        long breakLength = prefs.getLong(Constants.BREAK_LENGTH_KEY, 0);
        // The 30_000 ms tolerance allows for the real clock moving between the write and the
        // click.
        assertEquals(120_000, breakLength, 30_000);
        assertFalse(prefs.contains(Constants.BREAK_START_KEY));
        Bundle sent = lastStartedService();
        assertEquals("TOGGLE_BREAK", sent.getString("operation"));
        // breakStop equals the moved start plus the length, (breakStart − 120_000) + about
        // 120_000, which is roughly the moment of the click.
        assertEquals(breakStart - 120_000 + breakLength, sent.getLong("breakStop"));
        View view = shadowOf(widgets).getViewFor(id);
        assertEquals(app.getString(R.string.start_break), text(view, R.id.break_button));
        // 120_000 ms is 2 whole minutes, hence 2 min.
        assertEquals("Break: 2 min", text(view, R.id.break_time));
    }

    @Test
    public void stopButtonPunchesOutThroughMainActivity() {
        int id = signedInWidget();
        click(shadowOf(widgets).getViewFor(id), R.id.punch_in_button);
        // Stop does not punch out by itself; it starts MainActivity with the punch-out intent,
        // which the next line runs to completion.
        click(shadowOf(widgets).getViewFor(id), R.id.stop_button);
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.contains(Constants.TIMER_START_KEY));
        assertFalse(prefs.contains(Constants.BREAK_LENGTH_KEY));
        assertEquals("STOP_TIMER", lastStartedService().getString("operation"));
        // The static timer state is cleared with the keys, so the ongoing notification goes.
        assertNull(shadowOf(notifications).getNotification(NotificationUtil.TIMER_WIDGET_NOTIFICATION_ID));
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById(R.id.punch_in_button).getVisibility());
    }

    @Test
    public void updateTimerUiRedrawsFromStoredStateOnly() {
        int id = signedInWidget();
        // An hour-old start written straight to prefs, with no punch-in, so the redraw has only
        // stored state to work from.
        long start = System.currentTimeMillis() - 3_600_000;
        prefs.edit().putLong(Constants.TIMER_START_KEY, start).commit();
        receive(Constants.ACTION_UPDATE_TIMER_UI);

        assertNotNull(notification());
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById(R.id.stop_button).getVisibility());
        assertEquals(start, prefs.getLong(Constants.TIMER_START_KEY, 0));
        // No service start follows, so a UI refresh does not notify JavaScript.
        assertNull(shadowOf(app).getNextStartedService());

        // The notification showed above while this flag was unset, so unset counts as showing;
        // false makes the same refresh cancel it.
        prefs.edit().putBoolean(Constants.SHOW_NOTIFICATION_WIDGET, false).commit();
        receive(Constants.ACTION_UPDATE_TIMER_UI);
        assertNull(shadowOf(notifications).getNotification(NotificationUtil.TIMER_WIDGET_NOTIFICATION_ID));
    }

    @Test
    public void breakTextTellsNoneUnderAMinuteOneMinuteAndSeveral() {
        int id = signedInWidget();
        prefs.edit().putLong(Constants.TIMER_START_KEY, System.currentTimeMillis()).commit();
        // 0 → "Break: 0 min", 30_000 → the under-a-minute string, 90_000 → the one-minute string,
        // 150_000 → "Break: 2 min"; minutes are counted by truncation, since 150_000 / 60_000 =
        // 2.5 gives 2, and 0 does not count as under a minute.
        long[] lengths = {0, 30_000, 90_000, 150_000};
        String[] texts = {"Break: 0 min", app.getString(R.string.break_less_than_minute),
                app.getString(R.string.break_stop_1), "Break: 2 min"};
        for (int i = 0; i < lengths.length; i++) {
            prefs.edit().putLong(Constants.BREAK_LENGTH_KEY, lengths[i]).commit();
            receive(Constants.ACTION_UPDATE_TIMER_UI);
            assertEquals(texts[i], text(shadowOf(widgets).getViewFor(id), R.id.break_time));
        }
    }

    @Test
    public void blockIdentifierWrapsAfter999999AndTheStopButtonCarriesIt() {
        // A stored identifier of 999_999, the top of the range the test name gives.
        prefs.edit().putBoolean(Constants.IS_USER_SIGNED_IN, true).putLong(Constants.BLOCK_IDENTIFIER, 999_999)
                .putLong(Constants.TIMER_START_KEY, System.currentTimeMillis()).commit();
        receive(Constants.ACTION_UPDATE_TIMER_UI);

        // One refresh moves 999_999 to 100, not 1_000_000, so the identifier wraps to 100.
        assertEquals(100, prefs.getLong(Constants.BLOCK_IDENTIFIER, 0));
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so its stop
        // button can be clicked like a real view.
        click(notification().contentView.apply(app, new FrameLayout(app)), R.id.stop_button);
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertTrue(stop.getBooleanExtra(Constants.ACTION_PUNCH_OUT, false));
        // The stop intent carries the current identifier, which MainActivity matches against the
        // stored one before punching out.
        assertEquals(100, stop.getLongExtra(Constants.BLOCK_IDENTIFIER, 0));
    }

    @Test
    public void breakAndPunchOutWithNoTimerRunningShowTheToast() {
        // Both actions need a running timer; with none stored, each shows the details_error toast
        // and starts no service.
        for (String action : new String[] {Constants.ACTION_TOGGLE_BREAK, Constants.ACTION_PUNCH_OUT}) {
            receive(action);
            assertEquals(app.getString(R.string.details_error), ShadowToast.getTextOfLatestToast());
            // Reset so the second action's toast is checked on its own.
            ShadowToast.reset();
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void launchAppNotificationDoesNotCarryThePunchOut() {
        prefs.edit().putBoolean(Constants.IS_USER_SIGNED_IN, true).commit();
        receive(Constants.ACTION_PUNCH_IN);
        // Posted while a timer is running, after the punch-in above.
        NotificationUtil.showLaunchAppNotification(app);

        Notification launch = shadowOf(notifications).getNotification(NotificationUtil.LAUNCH_APP_NOTIFICATION_ID);
        Intent opened = shadowOf(launch.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The launch notification opens MainActivity without the punch-out extra, so tapping it
        // does not end the running timer.
        assertFalse(opened.hasExtra(Constants.ACTION_PUNCH_OUT));
    }

    /**
     * The flag is set before the widget is placed, so the widget's first draw is the signed-in
     * layout.
     */
    private int signedInWidget() {
        prefs.edit().putBoolean(Constants.IS_USER_SIGNED_IN, true).commit();
        return shadowOf(widgets).createWidget(AppWidget.class, R.layout.custom_widget_signin);
    }

    private Notification notification() {
        return shadowOf(notifications).getNotification(NotificationUtil.TIMER_WIDGET_NOTIFICATION_ID);
    }

    /**
     * An explicit broadcast to the receiver, then an idle so its handling is done before the
     * caller checks.
     */
    private void receive(String action) {
        app.sendBroadcast(new Intent(app, TimerControlBroadcastReceiver.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the last of the queued service starts, since a click can queue several, and checks it
     * went to RNWidgetService.
     */
    private Bundle lastStartedService() {
        Intent started = shadowOf(app).peekNextStartedService();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals(RNWidgetService.class.getName(), started.getComponent().getClassName());
        return started.getExtras();
    }

    /**
     * Idles after the click so posted broadcasts and redraws finish before the next read.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
