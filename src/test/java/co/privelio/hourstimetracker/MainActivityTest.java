/*
 * Robolectric tests that launch MainActivity, replay punch-out intents into it and change its
 * configuration. They then read back the shadow dialog, the ReactNative log, the broadcasts sent
 * and the AppPrefs file. The two helpers at the end build a punch-out intent and count the
 * punch-out broadcasts addressed to TimerControlBroadcastReceiver.
 */
package co.privelio.hourstimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import co.privelio.hourstimetracker.RNWidget.RNWidgetModule;
import co.privelio.hourstimetracker.util.TimerControlBroadcastReceiver;

import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsSplashPortraitAndTheReactHost() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so everything MainActivity
        // does up to onResume has run before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The activity logs its main component name when it runs, so this line shows that
        // MainActivity names PriveLio.
        assertTrue(ShadowLog.getLogsForTag("ReactNative").stream()
                .anyMatch(item -> item.msg.equals("Running application \"PriveLio\"")));
        // By now the host's instance must hold RNWidgetModule, which it gets through
        // RNWidgetPackage in MainApplication.
        assertNotNull(((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(RNWidgetModule.class));
    }

    @Test
    public void punchOutExtraBroadcastsOncePerBlockIdentifier() {
        // The stored identifier must equal the one in the intent for the punch-out to go through,
        // and here both are 5.
        app.getSharedPreferences("AppPrefs", 0).edit().putLong(Constants.BLOCK_IDENTIFIER, 5).commit();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, punchOut(5)).setup();
        assertEquals(1, punchOutBroadcasts());
        // A handled punch-out moves the stored identifier on by one, from 5 to 6, so the same
        // intent cannot fire twice.
        assertEquals(6, app.getSharedPreferences("AppPrefs", 0).getLong(Constants.BLOCK_IDENTIFIER, 0));

        // A repeated 5 and an unrelated 42 no longer match the stored 6, so neither adds a
        // broadcast and the count stays at 1.
        controller.newIntent(punchOut(5));
        controller.newIntent(punchOut(42));
        assertEquals(1, punchOutBroadcasts());

        controller.newIntent(punchOut(6));
        assertEquals(2, punchOutBroadcasts());
    }

    @Test
    public void configurationChangeIsRebroadcast() {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange hands the new config to the activity after setup, which should send
        // exactly one onConfigurationChanged broadcast carrying it as newConfig.
        Robolectric.buildActivity(MainActivity.class).setup().configurationChange(config);

        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "onConfigurationChanged".equals(intent.getAction()))
                .collect(Collectors.toList());
        assertEquals(1, sent.size());
        assertEquals(config, sent.get(0).getParcelableExtra("newConfig"));
    }

    private Intent punchOut(long blockIdentifier) {
        return new Intent(app, MainActivity.class)
                .putExtra(Constants.ACTION_PUNCH_OUT, true)
                .putExtra(Constants.BLOCK_IDENTIFIER, blockIdentifier);
    }

    /**
     * Counts every matching broadcast since the test began, so the counts asserted above add up
     * over the test.
     */
    private long punchOutBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> Constants.ACTION_PUNCH_OUT.equals(intent.getAction())
                        && TimerControlBroadcastReceiver.class.getName().equals(intent.getComponent().getClassName()))
                .count();
    }
}
