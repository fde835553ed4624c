/*
 * Keeps every placed home-screen widget of this provider showing the view returned by
 * TimerControlBroadcastReceiver.getWidgetRemoteView. The system calls onUpdate with the ids it
 * wants refreshed. triggerUpdateOnAll lets app code refresh all of them on demand.
 */
package co.privelio.hourstimetracker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import co.privelio.hourstimetracker.util.TimerControlBroadcastReceiver;

public class AppWidget extends AppWidgetProvider {

    /**
     * Looks up every widget id registered for this provider, so a context is all a caller needs;
     * with no widgets placed the loop does nothing.
     */
    public static void triggerUpdateOnAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, AppWidget.class);
        int[] ids = appWidgetManager.getAppWidgetIds(name);
        for (int id: ids) {
            updateAppWidget(context, appWidgetManager, id);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Each widget gets a newly built view from the receiver, so all instances show the same state.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        appWidgetManager.updateAppWidget(appWidgetId, TimerControlBroadcastReceiver.getWidgetRemoteView(context));
    }
}
