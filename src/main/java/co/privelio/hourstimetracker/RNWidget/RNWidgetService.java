/*
 * Runs the JavaScript headless task registered as "AndroidWidget" when this service starts,
 * passing the start intent's extras as the task data. On Android 8 and later it first promotes
 * itself to a foreground service using the headless notification.
 */
package co.privelio.hourstimetracker.RNWidget;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import co.privelio.hourstimetracker.util.NotificationUtil;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.LinearCountingRetryPolicy;

import javax.annotation.Nullable;

public class RNWidgetService extends HeadlessJsTaskService {
    @Override
    public void onCreate() {
        super.onCreate();

        // From Android 8 on, a service running while the app is in the background must be a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NotificationUtil.HEADLESS_NOTIFICATION_ID, NotificationUtil.getHeadlessNotification(getApplicationContext()));
        }
    }

    @Override
    @Nullable
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        LinearCountingRetryPolicy retryPolicy = new LinearCountingRetryPolicy(3, 1000);
        // The task times out after 60000 ms and may also run while the app is in the foreground
        // (true). A failed run is retried up to 3 times, 1000 ms apart; with no extras, the task
        // data is null.
        return new HeadlessJsTaskConfig("AndroidWidget", extras != null ? Arguments.fromBundle(extras) : null,60000, true, retryPolicy);
    }
}
