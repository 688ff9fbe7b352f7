/*
 * Passes Parse push broadcasts on to the standard handling only while reminders are enabled in the
 * app settings; otherwise each push is dropped.
 */
package to.jumps.ascape.receivers;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import to.jumps.ascape.AscapeApplication;

public class PushBroadCast extends ParsePushBroadcastReceiver {

	@Override
	public void onReceive(Context mContext, Intent intent) {
        boolean notificationIsEnabled = AscapeApplication.settings.isReminderEnabled();
		if (notificationIsEnabled) {
			super.onReceive(mContext, intent);
		}
	}
}
