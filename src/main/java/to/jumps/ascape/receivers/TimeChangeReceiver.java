/*
 * Answers any broadcast it receives, whatever the action, by asking AlarmReceiver to reschedule
 * the daily reminder.
 */
package to.jumps.ascape.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangeReceiver extends BroadcastReceiver {
    private static final int DAY_CHANGE_ALARM_ID = 100220;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmReceiver.updateRandomDailyReminder(context);
    }
}
