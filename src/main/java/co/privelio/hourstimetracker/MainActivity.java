/*
 * Hosts the React Native UI under the component "PriveLio" and also acts as an entry point for
 * punching out. An intent carrying the punch-out extra, whether it launches the activity or
 * reaches a running one through onNewIntent, is passed on as a broadcast to
 * TimerControlBroadcastReceiver. Configuration changes are rebroadcast so that other listeners can
 * react.
 */
package co.privelio.hourstimetracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import co.privelio.hourstimetracker.util.TimerControlBroadcastReceiver;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen.show(this, R.style.SplashScreenTheme);
    super.onCreate(savedInstanceState);
    // portrait_only is a resource boolean, so its value can vary with resource qualifiers; when it
    // is false the orientation is left unlocked.
    boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
    if (isPortraitOnly) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    checkExtras(getIntent());
  }

  // Punches out when opened with the punch-out extra, at most once per block identifier
  private void checkExtras(Intent intent) {
    if (intent.getBooleanExtra(Constants.ACTION_PUNCH_OUT, false)) {
      SharedPreferences prefs = this.getSharedPreferences("AppPrefs", MODE_PRIVATE);
      // A missing extra reads as -1, which differs from the stored default of 0, so an intent
      // without an id does not match a counter that was never written.
      long currentId = prefs.getLong(Constants.BLOCK_IDENTIFIER, 0);
      long blockIdentifier = intent.getLongExtra(Constants.BLOCK_IDENTIFIER, -1);
      if (blockIdentifier == currentId) {
        // The counter is bumped before broadcasting, so a second delivery of the same intent fails
        // the check; for example, with 5 stored and an extra of 5, the stored value becomes 6 and
        // a repeat with 5 is ignored.
        prefs.edit().putLong(Constants.BLOCK_IDENTIFIER, currentId + 1).apply();
        Intent broadcastIntent = new Intent(getApplicationContext(), TimerControlBroadcastReceiver.class);
        broadcastIntent.setAction(Constants.ACTION_PUNCH_OUT);
        sendBroadcast(broadcastIntent);
      }
    }
  }

  @Override
  public void onNewIntent (Intent intent) {
    super.onNewIntent(intent);
    checkExtras(intent);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Implicit broadcast with action "onConfigurationChanged", carrying the new Configuration
    // under the "newConfig" extra for any receiver registered for that action.
    final Intent configurationIntent = new Intent("onConfigurationChanged");
    configurationIntent.putExtra("newConfig", newConfig);
    sendBroadcast(configurationIntent);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "PriveLio";
  }
}
