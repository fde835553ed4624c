/*
 * Handles the timer buttons on the home-screen widget and on the ongoing notification. Each
 * broadcast reloads the timer state from the "AppPrefs" preferences into static fields, applies
 * punch-in, punch-out or a break toggle, writes the change back, and forwards the operation as a
 * Bundle to a React Native service. onReceive then rebuilds the RemoteViews from that state, posts
 * or clears the notification, and asks every widget to refresh. The static preference field must
 * be assigned before any method reads or writes it, and onReceive and getWidgetRemoteView both do
 * this first.
 */
package co.privelio.hourstimetracker.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.text.DateFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import co.privelio.hourstimetracker.AppWidget;
import co.privelio.hourstimetracker.Constants;
import co.privelio.hourstimetracker.MainActivity;
import co.privelio.hourstimetracker.R;
import co.privelio.hourstimetracker.RNWidget.RNWidgetService;

import com.facebook.react.HeadlessJsTaskService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimerControlBroadcastReceiver extends BroadcastReceiver {
    /**
     * Null while no timer runs. It is reloaded from preferences on each broadcast because the
     * process may be recreated between clicks.
     */
    private static Date timerStart;
    private static Date breakStart;
    /**
     * Total milliseconds of finished breaks in the current session.
     */
    private static Long breakLength = 0L;
    private static boolean showNotificationWidget = true;
    private static boolean isUserSignedIn = false;

    /**
     * Static, so it stays shared across receiver instances; loadTimerValues and every action
     * depend on it already being assigned.
     */
    private static SharedPreferences preference;

    /**
     * A stored value of zero or below, including the -1 default for a missing key, means "not set"
     * and maps to null.
     */
    private static void loadTimerValues() {
        long timerStartMillis = preference.getLong("timer_start_key", -1L);
        if (timerStartMillis > 0) {
            timerStart = new Date(timerStartMillis);
        } else {
            timerStart = null;
        }

        long breakStartMillis = preference.getLong("break_start_key", -1L);
        if (breakStartMillis > 0) {
            breakStart = new Date(breakStartMillis);
        } else {
            breakStart = null;
        }

        breakLength = preference.getLong("break_length_key", 0L);

        showNotificationWidget = preference.getBoolean("show_notification_widget", true);

        isUserSignedIn = preference.getBoolean("is_user_signed_in", false);
    }

    /**
     * Needs a running timer; otherwise it shows an error toast and sends nothing to the JS side.
     */
    public void toggleBreak(Context context) {
        if (timerStart == null) {
            Toast.makeText(context, R.string.details_error, Toast.LENGTH_LONG).show();
            return;
        }

        Date now = new Date();
        if (breakStart == null) {
            breakStart = now;

            preference.edit()
                    .putLong("break_start_key", breakStart.getTime())
                    .apply();
        } else {
            // Example: a break from 10:00:00 to 10:15:00 adds 900000 ms to the running total.
            breakLength += now.getTime() - breakStart.getTime();
            breakStart = null;

            preference.edit()
                    .putLong("break_length_key", breakLength)
                    .remove("break_start_key")
                    .apply();
        }

        Bundle bundle = new Bundle();
        bundle.putString("operation", "TOGGLE_BREAK");
        // A non-null breakStart after the toggle means a break just began, so the same instant is
        // reported as the break start; otherwise it is reported as the break stop.
        if (breakStart != null) {
            bundle.putLong("breakStart", now.getTime());
        } else {
            bundle.putLong("breakStop", now.getTime());
        }
        sendToRN(context, bundle);
    }

    /**
     * Punching in while a timer already runs replaces that session and resets its break total.
     */
    public void startTimer(Context context) {
        timerStart = new Date();
        breakLength = 0L;
        breakStart = null;

        preference.edit()
                .putLong("timer_start_key", timerStart.getTime())
                .putLong("break_length_key", breakLength)
                .remove("break_start_key")
                .apply();

        Bundle bundle = new Bundle();
        bundle.putString("operation", "START_TIMER");
        bundle.putLong("time", timerStart.getTime());
        sendToRN(context, bundle);
    }

    /**
     * The stored keys and the static state that startTimer sets are cleared together, so the
     * refresh that follows shows no running timer.
     */
    public void stopTimer(Context context) {
        Date now = new Date();
        // Without a running timer, nothing is cleared and no STOP_TIMER is sent.
        if (timerStart == null) {
            Toast.makeText(context, R.string.details_error, Toast.LENGTH_LONG).show();
            return;
        }
        timerStart = null;
        breakLength = 0L;
        breakStart = null;

        preference.edit()
                .remove("timer_start_key")
                .remove("break_length_key")
                .remove("break_start_key")
                .apply();

        Bundle bundle = new Bundle();
        bundle.putString("operation", "STOP_TIMER");
        bundle.putLong("time", now.getTime());
        sendToRN(context, bundle);
    }

    /**
     * Tapping sign_in opens MainActivity as a launcher entry, or reuses it if it is on top.
     */
    public static RemoteViews createSignInRemoteView(Context context) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.custom_widget_signin);
        remoteView.setImageViewResource(R.id.timer_icon, R.drawable.logo_white);


        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        remoteView.setOnClickPendingIntent(R.id.sign_in, PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteView;
    }

    /**
     * timer and breakTimer are wall-clock epoch milliseconds; zero or less means that timer is not
     * running. isNotification picks the notification layout or the home-screen widget layout.
     */
    public static RemoteViews createNotificationRemoteView(
            Context context,
            long timer,
            long breakTimer,
            String title,
            String breakText,
            int icon,
            String breakButton,
            boolean isNotification) {
        boolean hasTimer = timer > 0;
        int customLayout = isNotification ? R.layout.custom_notif : R.layout.custom_widget;

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), customLayout);
        remoteView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        remoteView.setTextViewText(R.id.start_time, title);
        remoteView.setImageViewResource(R.id.timer_icon, icon);
        remoteView.setTextViewText(R.id.break_button, breakButton);

        // Chronometers count from the elapsedRealtime clock, so subtracting this offset converts
        // an epoch time into that base. Example: wall clock 1000000 and elapsed 400 give an offset
        // of 999600, so a start at 999700 becomes base 100 and shows 300 ms elapsed.
        long offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        if (breakTimer > 0) {
            // getUpdatedRemoteViews passes breakStart minus breakLength, so the display includes
            // earlier breaks. Example: 5 minutes of past breaks plus a break started 2 minutes ago
            // shows 7:00.
            remoteView.setChronometer(R.id.break_time, breakTimer - offset, breakText, true);
        } else {
            // With no running break, the chronometer is stopped and its text is replaced by the
            // break summary, or by the paused label when no timer runs.
            remoteView.setChronometer(R.id.break_time, SystemClock.elapsedRealtime(), breakText, false);
            remoteView.setTextViewText(R.id.break_time, hasTimer ? breakText : context.getString(R.string.paused));
        }

        // Moving the start later by the finished-break total leaves breaks out of the worked time.
        // Example: started 60 minutes ago with 10 minutes of breaks shows 50:00. The chronometer
        // runs only when no break is active, so worked time freezes during a break.
        timer += breakLength;
        if (hasTimer) {
            remoteView.setChronometer(R.id.timer, timer - offset, null, breakTimer <= 0);
        } else {
            remoteView.setChronometer(R.id.timer, timer - offset, null, false);
            remoteView.setTextViewText(R.id.timer, "00:00");
        }

        // Break and stop buttons appear only with a running timer; punch-in appears only without
        // one.
        remoteView.setViewVisibility(R.id.break_button, hasTimer ? View.VISIBLE : View.GONE);
        remoteView.setViewVisibility(R.id.stop_button, hasTimer ? View.VISIBLE : View.GONE);
        remoteView.setViewVisibility(R.id.punch_in_button, hasTimer ? View.GONE : View.VISIBLE);

        // Create new block identifier for this punch-in session
        long previousBlockID = preference.getLong("block_identifier", 100L);
        // The id advances on every view build, not just once per punch-in, and is stored so the
        // next build continues from it. Example: 999999 becomes 1000000, which is over the limit
        // and wraps to 100.
        long newBlockID = previousBlockID + 1L;

        if (newBlockID > 999999L) {
            newBlockID = 100L;
        }

        preference.edit().putLong("block_identifier", newBlockID).apply();

        // An explicit intent to this receiver; onReceive dispatches on the action string.
        Intent buttonIntent = new Intent(context, TimerControlBroadcastReceiver.class);
        buttonIntent.setAction("co.privelio.TOGGLEBREAK");
        buttonIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Distinct request codes and actions keep the break and punch-in
        // PendingIntents from matching each other.
        PendingIntent breakPendingIntent = PendingIntent.getBroadcast(context, Constants.REQUEST_TOGGLE_BREAK, buttonIntent, 0);
        remoteView.setOnClickPendingIntent(R.id.break_button, breakPendingIntent);


        // The stop button opens MainActivity with a punch-out extra rather than broadcasting
        // PUNCHOUT. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the
        // newest block id is the one delivered.
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("co.privelio.PUNCHOUT", true);
        launchIntent.putExtra("block_identifier", newBlockID);


        remoteView.setOnClickPendingIntent(R.id.stop_button, PendingIntent.getActivity(context, Constants.REQUEST_PUNCH_OUT, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Handled by startTimer in onReceive.
        Intent punchInIntent = new Intent(context, TimerControlBroadcastReceiver.class);
        punchInIntent.setAction("co.privelio.PUNCHIN");
        punchInIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        PendingIntent punchInPending = PendingIntent.getBroadcast(context, Constants.REQUEST_PUNCH_IN, punchInIntent, 0);
        remoteView.setOnClickPendingIntent(R.id.punch_in_button, punchInPending);

        return remoteView;
    }

    /**
     * Reads only the static fields, so loadTimerValues must have run first. A signed-out user gets
     * the sign-in view.
     */
    private static RemoteViews getUpdatedRemoteViews(Context context, boolean isNotification) {
        if (!isUserSignedIn) {
            return createSignInRemoteView(context);
        }

        long breakTimer = 0;
        String breakText = "Break: %s";
        String breakButton;
        int icon;

        if (breakStart == null) {
            breakButton = context.getString(R.string.start_break);
            icon = R.drawable.ic_timer;

            // Branches by finished-break total: zero gives break_stop with 0 minutes, under 60000
            // ms the less-than-a-minute text, 60000 to 119999 ms the singular text, and anything
            // longer the minute count. Example: 150000 ms gives break_stop with 2.
            long breakMinutes = TimeUnit.MILLISECONDS.toMinutes(breakLength);
            if (breakLength < 1) {
                breakText = context.getString(R.string.break_stop, breakMinutes);
            } else if (breakMinutes < 1) {
                breakText = context.getString(R.string.break_less_than_minute);
            } else if (breakMinutes < 2) {
                breakText = context.getString(R.string.break_stop_1);
            } else {
                breakText = context.getString(R.string.break_stop, breakMinutes);
            }
        } else {
            // During a break, the break chronometer base already includes the earlier breaks.
            breakTimer = breakStart.getTime() - breakLength;
            breakButton = context.getString(R.string.end_break);
            icon = R.drawable.ic_free_breakfast_black_24dp;
        }

        // With no timer the title is the app name; otherwise it holds the start time in the
        // device's short time format.
        String title = timerStart == null ?
                context.getString(R.string.app_name) :
                context.getString(R.string.timer_title, formatTime(context, timerStart));

        return createNotificationRemoteView(
                context,
                timerStart == null ? 0 : timerStart.getTime(),
                breakTimer,
                title,
                breakText,
                icon,
                breakButton,
                isNotification
        );
    }

    private static String formatTime(Context context, Date date) {
        // The ICU DateFormat needs API 24. Older devices fall back to Android's getTimeFormat,
        // which follows the user's 12/24-hour setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
            return format.format(date);
        } else {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
            return dateFormat.format(date);
        }
    }

    /**
     * Entry point for widget rendering outside a broadcast. It assigns preference and loads the
     * state before building the widget layout.
     */
    public static RemoteViews getWidgetRemoteView(Context context) {
        preference = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        loadTimerValues();
        return getUpdatedRemoteViews(context, false);
    }

    private void updateTimerUI(Context context) {
        // The notification is shown only while a timer runs, the user allows it and is signed in;
        // otherwise it is cleared, so punching out removes it.
        if (timerStart != null && showNotificationWidget && isUserSignedIn) {
            RemoteViews remoteViews = getUpdatedRemoteViews(context, true);
            NotificationUtil.showNotificationWidget(context, remoteViews);
        } else {
            NotificationUtil.clearNotificationWidget(context);
        }

        // Widgets refresh on every broadcast, whether or not the notification is shown.
        AppWidget.triggerUpdateOnAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        preference = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        loadTimerValues();

        // UPDATETIMERUI and any unmatched action change nothing and fall through to the refresh.
        if (intent.getAction().equals("co.privelio.PUNCHOUT")) {
            stopTimer(context);
        } else if (intent.getAction().equals("co.privelio.PUNCHIN")) {
            startTimer(context);
        } else if (intent.getAction().equals("co.privelio.TOGGLEBREAK")) {
            toggleBreak(context);
        } else if (intent.getAction().equals("co.privelio.UPDATETIMERUI")) {
            // Do nothing
        }

        updateTimerUI(context);
    }

    /**
     * Forwards a message to the JS side under the CONSOLE_LOG operation.
     */
    private static void logToConsole(Context context, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("operation", "CONSOLE_LOG");
        bundle.putString("message", message);
        sendToRN(context, bundle);
    }

    /**
     * Any exception from starting the service is discarded, so the caller's UI refresh still runs.
     */
    private static void sendToRN(Context context, Bundle bundle) {
        try {
            Intent service = new Intent(context, RNWidgetService.class);
            service.putExtras(bundle);

            // Starting Android 8.0 services cannot be started in the background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must call startForeground within a few seconds, or
                // the platform stops it.
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }

            // Keep the device awake so the headless task can run
            HeadlessJsTaskService.acquireWakeLockNow(context);
        } catch (Exception e) {
            // do nothing
        }
    }
}
