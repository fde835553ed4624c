/*
 * Request codes, intent action strings and keys for the "AppPrefs" preference file, shared so that
 * MainActivity, RNWidgetModule and the broadcast receiver agree on the same values.
 */
package co.privelio.hourstimetracker;

public abstract class Constants {
    public static final int REQUEST_NEW_BLOCK = 1;
    public static final int REQUEST_EDIT_BLOCK = 2;
    public static final int REQUEST_SIGN_IN = 3;
    public static final int REQUEST_VIEW_ALL = 4;
    public static final int REQUEST_TOGGLE_BREAK = 5;
    public static final int REQUEST_PUNCH_OUT = 7;
    public static final int REQUEST_PUNCH_IN = 8;
    public static final int REQUEST_SNOOZE_REMINDER = 9;

    /**
     * TIMER_START_KEY, BREAK_START_KEY and BREAK_LENGTH_KEY hold longs written by updateWidget;
     * BLOCK_IDENTIFIER is a counter that MainActivity.checkExtras reads and increments.
     */
    public static final String TIMER_START_KEY = "timer_start_key";
    public static final String BREAK_START_KEY = "break_start_key";
    public static final String BREAK_LENGTH_KEY = "break_length_key";
    public static final String SHOW_NOTIFICATION_WIDGET = "show_notification_widget";
    public static final String IS_USER_SIGNED_IN = "is_user_signed_in";
    public static final String BLOCK_IDENTIFIER = "block_identifier";

    /**
     * Broadcast action names; ACTION_PUNCH_OUT also serves as the boolean extra name that
     * MainActivity checks.
     */
    public static final String ACTION_PUNCH_OUT = "co.privelio.PUNCHOUT";
    public static final String ACTION_PUNCH_IN = "co.privelio.PUNCHIN";
    public static final String ACTION_TOGGLE_BREAK = "co.privelio.TOGGLEBREAK";
    public static final String ACTION_ADD_MANUAL_ENTRY = "co.privelio.ADD_MANUAL_ENTRY";
    public static final String ACTION_SNOOZE_REMINDER = "co.privelio.SNOOZE_REMINDER";
    public static final String ACTION_UPDATE_TIMER_UI = "co.privelio.UPDATETIMERUI";
}
