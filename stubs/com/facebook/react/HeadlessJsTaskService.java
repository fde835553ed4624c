// Stand-in for React Native's HeadlessJsTaskService: with no JavaScript engine here, a start
// hands its task on by logging the task's key, data and settings, then the service stops itself
// and lets go of the wake lock that its sender took.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
    private static PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig != null) {
            Log.i("ReactNative", "Headless task " + taskConfig.getTaskKey()
                    + " data " + (taskConfig.getData() == null ? null : taskConfig.getData().toHashMap())
                    + " timeout " + taskConfig.getTimeout()
                    + " ms, allowed in foreground " + taskConfig.isAllowedInForeground()
                    + ", retry " + taskConfig.getRetryPolicy());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

    public static void acquireWakeLockNow(Context context) {
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getName());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }
}
