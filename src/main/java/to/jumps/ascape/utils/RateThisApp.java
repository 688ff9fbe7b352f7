/*
 * Keeps its state in the default shared preferences: a first-seen time, a launch counter, an
 * opt-out flag and the two criteria. Each call to showRateDialogIfNeeded counts a launch and shows
 * the dialog only when both the launch count and the days since the first-seen time reach the
 * criteria. The buttons then set the opt-out flag or clear the counters.
 */
package to.jumps.ascape.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import to.jumps.ascape.AscapeApplication;
import to.jumps.ascape.R;

/**
 * Asks the user to rate the app once it has been installed for some days and started some
 * times. Rate and "no, thanks" stop the question for good; "later" starts the count again.
 */
public class RateThisApp {

    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    private static final String KEY_CONFIG_DAYS = "rta_config_days";
    private static final String KEY_CONFIG_LAUNCHES = "rta_config_launches";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Defaults of 7 days and 10 launches, used until init stores others.
     */
    private static Config config = new Config(7, 10);

    public static class Config {
        private final int criteriaInstallDays;
        private final int criteriaLaunchTimes;

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            this.criteriaInstallDays = criteriaInstallDays;
            this.criteriaLaunchTimes = criteriaLaunchTimes;
        }
    }

    /**
     * Sets the criteria; they are kept in the preferences, so a config set on the first launch
     * holds for the later ones.
     */
    public static void init(Config config) {
        RateThisApp.config = config;
        // Uses the application context, so init needs no activity.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AscapeApplication.getContext()).edit();
        editor.putInt(KEY_CONFIG_DAYS, config.criteriaInstallDays);
        editor.putInt(KEY_CONFIG_LAUNCHES, config.criteriaLaunchTimes);
        editor.apply();
    }

    /**
     * Counts this start and shows the dialog when both criteria are met.
     */
    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long now = System.currentTimeMillis();
        // With no stored date, now becomes the date and is written back, so the clock starts at
        // the first call, not at installation.
        long installDate = prefs.getLong(KEY_INSTALL_DATE, now);
        int launchTimes = prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1;
        // Saved before the criteria check, so every call counts, including ones that show nothing.
        prefs.edit().putLong(KEY_INSTALL_DATE, installDate).putInt(KEY_LAUNCH_TIMES, launchTimes).apply();

        // Stored criteria take precedence over the static config.
        int days = prefs.getInt(KEY_CONFIG_DAYS, config.criteriaInstallDays);
        int launches = prefs.getInt(KEY_CONFIG_LAUNCHES, config.criteriaLaunchTimes);
        // With 7 days and 10 launches, the tenth launch on day 3 shows nothing; the twelfth on day
        // 8 shows the dialog. DAY_MILLIS is a long, so the product cannot overflow int.
        if (launchTimes < launches || now - installDate < days * DAY_MILLIS) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With both keys gone, the next call takes now as the date and counts from
                        // 1, so a full period must pass again.
                        prefs.edit().remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_TIMES).apply();
                    }
                })
                .setNegativeButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog without a button changes nothing, so it shows again
                        // on the next start.
                        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .show();
        // True means the dialog was shown, not that the user rated.
        return true;
    }
}
