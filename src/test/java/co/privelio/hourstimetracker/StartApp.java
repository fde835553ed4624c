package co.privelio.hourstimetracker;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does and prints what the React host stand-in logged. Run it with
 * the README's start command; the plain test run skips it by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Started " + activity.getComponentName().getClassName()
                + ", splash showing: " + ShadowDialog.getLatestDialog().isShowing()
                + ", requested orientation: " + activity.getRequestedOrientation());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNative")) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
