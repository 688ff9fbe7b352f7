/*
 * Checks that a Parse push broadcast carrying an alert posts exactly one notification showing that
 * text, and that nothing is posted once the reminderEnabled preference is false; each test drains
 * the main looper before inspecting notifications.
 */
package to.jumps.ascape.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushBroadCastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    private void push(String alert) {
        // Only the app's own package receives the intent. The alert is pasted raw into the JSON
        // payload, so it must hold no double quote or backslash.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\": \"" + alert + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushIsShownWhileRemindersAreEnabled() {
        push("New movie: City Lights");

        assertEquals(1, shadowOf(notifications).size());
        assertEquals("New movie: City Lights",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void pushIsDroppedWhenRemindersAreTurnedOff() {
        // commit writes synchronously, so the preference is already false when the push arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("reminderEnabled", false).commit();

        push("New movie: City Lights");

        assertEquals(0, shadowOf(notifications).size());
    }
}
