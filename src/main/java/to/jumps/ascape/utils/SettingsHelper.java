package to.jumps.ascape.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App settings kept in the default preferences.
 */
public class SettingsHelper {

    private static final String KEY_LAUNCHED = "launched";
    private static final String KEY_REMINDER_ENABLED = "reminderEnabled";

    private SharedPreferences prefs;
    private boolean firstLaunch;

    /**
     * Reads the preferences and records this launch, so only the first one counts as first.
     */
    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read before the flag is written, so only a start with no stored flag counts as first.
        firstLaunch = !prefs.getBoolean(KEY_LAUNCHED, false);
        // Written at once. The field is then the only record of this first launch, and a second
        // init in the same process sets it to false.
        prefs.edit().putBoolean(KEY_LAUNCHED, true).apply();
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * The daily reminder and pushes are on until turned off.
     */
    public boolean isReminderEnabled() {
        // prefs is set by init, so init must run before this call.
        return prefs.getBoolean(KEY_REMINDER_ENABLED, true);
    }
}
