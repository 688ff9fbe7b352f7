/*
 * Checks the daily reminder alarm and the notification it leads to. A boot broadcast must schedule
 * a repeating wake-up alarm at 19:00 local time, and firing that alarm's pending intent posts a
 * notification with the app name and reminder message that opens MainActivity on tap. Date, time
 * and zone changes and the update action must each schedule the same alarm, while an intent with
 * no action schedules and posts nothing.
 */
package to.jumps.ascape.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseTestHelper;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import to.jumps.ascape.R;
import to.jumps.ascape.activites.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // caller inspects alarms or notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSetsDaily19hAlarmWhoseNotificationOpensMainActivity() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals("19:00", timeOf(alarm));

        // Sending the stored PendingIntent acts as the alarm going off; the following idle lets
        // the receiver post its notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.notificationMessage), shadowOf(n).getContentText());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // the alarm repeats, so its intent fires again the next day
        alarm.operation.send();
    }

    @Test
    public void dateTimeAndZoneChangesAndUpdateActionRescheduleTheAlarm() {
        String[] actions = {Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED};
        for (String action : actions) {
            broadcast(new Intent(action));
            // Passing the action as the message names which broadcast failed to schedule the
            // alarm.
            assertEquals(action, "19:00", timeOf(shadowOf(alarms).getNextScheduledAlarm()));
            // Cancelling between actions makes each pass prove its own scheduling; without it an
            // alarm left from the previous action would satisfy the next check.
            AlarmReceiver.cancelRandomAlarm(app);
            assertNull(action, shadowOf(alarms).getNextScheduledAlarm());
        }
        broadcast(new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.UPDATE_RANDOM_REMINDER));
        assertEquals("19:00", timeOf(shadowOf(alarms).getNextScheduledAlarm()));
    }

    @Test
    public void broadcastWithoutActionDoesNothing() {
        broadcast(new Intent(app, AlarmReceiver.class));

        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The alarm's local time of day; its date is left out. */
    private static String timeOf(ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The hour is unpadded and the minutes take two digits: a trigger at 7:05 in the evening
        // gives 19:05, one at 7:05 in the morning gives 7:05.
        return String.format("%d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }
}
