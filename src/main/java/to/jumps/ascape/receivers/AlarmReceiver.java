/*
 * Schedules and shows a daily reminder notification through AlarmManager. onReceive turns boot,
 * date-change and UPDATE_RANDOM_REMINDER broadcasts into a reschedule, and turns the alarm's own
 * broadcast into a notification that opens MainActivity. The alarm's PendingIntent comes from one
 * place, createRandomReminderIntent, so scheduling and cancelRandomAlarm refer to the same alarm.
 * Other code asks for a reschedule with updateRandomDailyReminder, which goes through this
 * receiver rather than calling AlarmManager directly.
 */
package to.jumps.ascape.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;

import to.jumps.ascape.R;
import to.jumps.ascape.activites.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Serves as the notification id and as a PendingIntent request code; because the id is fixed,
     * a new reminder replaces one that is still shown.
     */
    private static final int ALARM_ID = 100218;
    /**
     * Actions are matched exactly in onReceive; the intents built in this class name AlarmReceiver
     * explicitly, so they reach it whatever the action text.
     */
    private static final String ACTION_SHOW_DAILY_REMINDER = ".ACTION_SHOW_DAILY_REMINDER";
    private static final String ACTION_SHOW_DAILY_RANDOM_REMINDER = ".ACTION_SHOW_RANDOM_DAILY_REMINDER";
    public static final String ACTION_SHOW_TODAYS_VERSE = ".ACTION_SHOW_TODAYS_VERSE";
    public static final String UPDATE_REMINDER = ".UPDATE_REMINDER" ;
    public static final String UPDATE_RANDOM_REMINDER = ".UPDATE_RANDOM_REMINDER" ;

    private static final int RANDOM_ALARM_BASE_ID = 210223;
    private static final int ALARM_HOUR_START = 9;
    /**
     * The hour of day, in 24-hour form, at which scheduleRandomReminderAlarms sets the alarm,
     * giving 19:00.
     */
    private static final int ALARM_HOUR_END = 19;

    private static final String INDEX_INTENT = "index";


    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an intent or an action does nothing.
        if (intent != null && intent.getAction() != null) {
            Context appContext = context.getApplicationContext();
            switch (intent.getAction()) {
                // Alarms do not survive a reboot, so boot must schedule again. Each reschedule
                // passes an equal PendingIntent, so AlarmManager replaces the pending alarm and
                // the first fire moves to four days from now.
                case Intent.ACTION_BOOT_COMPLETED:
                case Intent.ACTION_DATE_CHANGED:
                    updateRandomReminder(appContext);
                    break;
                case UPDATE_RANDOM_REMINDER:
                    updateRandomReminder(appContext);
                    break;
                // The repeating alarm sends this action once a day.
                case ACTION_SHOW_DAILY_RANDOM_REMINDER:
                    showDailyReminderNotification(appContext);
                    break;
            }
        }
    }

    /**
     * Sends an explicit broadcast that lands in onReceive and reschedules there, so callers need
     * no AlarmManager access; the work happens after this call returns.
     */
    public static void updateRandomDailyReminder(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(UPDATE_RANDOM_REMINDER);
        context.sendBroadcast(intent);
    }

    private void updateRandomReminder(Context context) {
        scheduleRandomReminderAlarms(context);
    }

    private void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * After this, the reminder only comes back through another schedule call, such as on boot or a
     * date change.
     */
    public static void cancelRandomAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createRandomReminderIntent(context));
    }

    /**
     * Tapping opens MainActivity through a one-shot PendingIntent, so the tap works once;
     * FLAG_UPDATE_CURRENT refreshes any earlier PendingIntent with the same request code.
     */
    private void showDailyReminderNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mainIntent = new Intent(context, MainActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, ALARM_ID, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        Notification notification = createNotification(context, context.getString(R.string.notificationMessage), mainPendingIntent);

        mNotificationManager.notify(ALARM_ID, notification);
    }


    /**
     * Builds a notification with the app name as title, the given text, the default sound only,
     * and auto-cancel so a tap dismisses it.
     */
    private Notification createNotification(Context context, String text, PendingIntent pendingIntent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ascape));

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_ascape);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setWhen(System.currentTimeMillis());

        builder.setContentIntent(pendingIntent);
        builder.setContentText(text);
        builder.setAutoCancel(true);

        return builder.build();
    }

    private void scheduleRandomReminderAlarms(Context context) {
        int hour = ALARM_HOUR_END;
        int min = 0;
        // The time is fixed, not random: ALARM_HOUR_END and minute 0 give 19:00.
        scheduleAlarmFourDaysAhead(context, createRandomReminderIntent(context), hour, min);
    }

    /**
     * Example: called Monday at 10:30, today moves to Friday 10:30 and targetCal becomes Friday
     * 19:00:00, then repeats every INTERVAL_DAY. Milliseconds are not reset, so the current ones
     * carry over. RTC_WAKEUP wakes the device to deliver the broadcast.
     */
    private void scheduleAlarmFourDaysAhead(Context context, PendingIntent randomAlarmIntent, int hour, int min) {
        Calendar today = Calendar.getInstance();
        Date aDate = today.getTime();

        System.out.println("today:    " + aDate );
        // The day is moved four days ahead; its whole date is copied into targetCal below.
        today.add(Calendar.DAY_OF_YEAR, 4);
        aDate = today.getTime();


        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(aDate);
        targetCal.set(Calendar.HOUR_OF_DAY, hour);
        targetCal.set(Calendar.MINUTE, min);
        targetCal.set(Calendar.SECOND, 0);

        // A target in the past is moved forward one day.
        if (targetCal.before(Calendar.getInstance())) {
            targetCal.add(Calendar.DATE, 1);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, randomAlarmIntent);

    }

    /**
     * Differs from the random reminder's PendingIntent in both action and request code, so the two
     * never match each other.
     */
    private PendingIntent createDailyReminderIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_SHOW_DAILY_REMINDER);
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, ALARM_ID, intent, flag);
    }

    public static PendingIntent createRandomReminderIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_SHOW_DAILY_RANDOM_REMINDER);
        int uniqId = RANDOM_ALARM_BASE_ID;
        // Not one-shot: the repeating alarm sends this intent every day.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code RANDOM_ALARM_BASE_ID; the
        // same code and action are needed for cancelRandomAlarm to find it.
        return PendingIntent.getBroadcast(context, uniqId, intent, flags);
    }

}
