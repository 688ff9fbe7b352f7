/*
 * Checks the landing screen that the manifest exports: it downloads the backend's landing photo
 * into the files folder and shows it through SceneDriver, and its two buttons start the log-in and
 * registration screens.
 */
package to.jumps.ascape.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseTestHelper;
import com.quavinex.ascapeplayer.SceneDriver;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    @Test
    public void showsBackendLandingPhotoAndButtonsOpenLoginAndRegistration() throws Exception {
        // Nothing in the app starts it: the manifest exports it to be started directly.
        ComponentName landing = new ComponentName(RuntimeEnvironment.getApplication(), LandingActivity.class);
        // The exported flag is asserted because only a direct start reaches this screen.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(landing, 0).exported);
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class,
                new Intent().setComponent(landing)).setup().get();

        // The seed's LandingPageImage names http://127.0.0.1:1337/media/landing.png; the player
        // downloads it into the files folder and puts it on the sphere.
        SceneDriver.createSurface(1080, 1920);
        // Each poll draws one frame and ends once a texture is present, up to 20000 ms.
        Host.waitUntil("landing photo on the sphere", 20000, () -> {
            SceneDriver.drawFrame();
            return SceneDriver.hasTexture();
        });
        // Equal file lengths show the downloaded copy is the whole landing image.
        assertEquals(new File("stubs/backend/media/landing.png").length(),
                new File(activity.getFilesDir(), "landing.png").length());

        activity.findViewById(R.id.landing_login_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
        // ButterKnife's debouncing re-enables clicks (a static flag) from the next looper turn.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.landing_register_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
