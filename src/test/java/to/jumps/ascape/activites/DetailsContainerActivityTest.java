/*
 * Drives the details screen under Robolectric to check its share dialog and the rating prompt that
 * its onStart can show. Helpers register fake ACTION_SEND apps with the shadow package manager,
 * open the screen by a VIEW link, and wait until the featured movie's title is shown. The share
 * tests tap the share icon, read the row labels of the dialog's RecyclerView, click one row and
 * inspect the next started intent. The rating tests cycle the activity controller through stop and
 * restart and read the latest dialog from ShadowDialog.
 */
package to.jumps.ascape.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;
import to.jumps.ascape.model.Movie;

/** Issue 9: the share dialog of the details screen and the rating dialog of its onStart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class DetailsContainerActivityTest {

    /**
     * The EXTRA_TEXT every chosen app should get: the movie title, a newline, then the movie's
     * share URL.
     */
    private static final String LINK = "City Lights\nhttps://video-share.example/video/movieCity";

    /**
     * The same application the activity runs in, so apps added through its package manager are
     * visible to the activity's own intent queries.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openDetails; restart() drives this controller, so each rating test must call
     * openDetails first.
     */
    private ActivityController<DetailsContainerActivity> controller;
    private DetailsContainerActivity activity;

    @After
    public void tearDown() {
        // Runs after every test because openDetails pins a movie and the Gmail test edits its
        // title, which must not carry over to the next test.
        ParseTestHelper.reset();
    }

    /** The host's part: an installed app whose activity takes ACTION_SEND of the given types. */
    private void installShareApp(String pkg, String label, String... types) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // One component per package, named pkg + ".ShareActivity"; nonLocalizedLabel becomes the
        // label text that the share dialog's rows show and that labels() reads back.
        ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // ACTION_SEND with CATEGORY_DEFAULT, since implicit activity starts only resolve to
        // filters that carry the default category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types) {
            filter.addDataType(type);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /** Opens the shared link with an empty id, which loads and pins the FEATURED movie. */
    private void openDetails() {
        // The host grants the install-time permissions that the manifest requests.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // Binds the download service before the activity is built, as DetailsLinkTest does in its
        // setUp.
        Host.bindDownloadService();
        // The path ends in "/" with no id after it, which is the case that shows the featured
        // movie; setPackage keeps the intent inside this app.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video-share.example/video/"));
        link.setPackage(app.getPackageName());
        controller = Robolectric.buildActivity(DetailsContainerActivity.class, link).setup();
        activity = controller.get();
        TextView title = (TextView) activity.findViewById(R.id.movie_details_title);
        // The movie loads asynchronously, so this polls for up to 10000 ms; share and rating steps
        // need the loaded movie in place.
        Host.waitUntil("featured movie", 10000, () -> "City Lights".equals(title.getText().toString()));
    }

    private RecyclerView openShareDialog() throws Exception {
        installShareApp("com.android.mms", "Messaging", "text/plain");
        installShareApp("com.whatsapp", "WhatsApp", "text/plain", "image/*");
        installShareApp("com.google.android.gm", "Gmail", "text/plain", "image/*");
        installShareApp("com.example.notes", "Notes", "text/plain");
        installShareApp("com.dropbox.android", "Dropbox", "text/plain");
        openDetails();
        return tapShare();
    }

    /** Taps the share icon and gives the list of the dialog that opens. */
    private RecyclerView tapShare() {
        activity.findViewById(R.id.ivShare).performClick();
        // Lets the click's posted work run so the dialog fragment is added before it is looked up
        // by tag.
        Host.runFor(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ShareDialogFragment");
        // If the fragment was not added, findFragmentByTag gives null and this line fails at once.
        return (RecyclerView) dialog.getDialog().findViewById(R.id.list);
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        // getChildCount counts only rows laid out on screen, so rows that do not fit would be
        // missing; the class's w400dp-h900dp qualifier sets how much room there is.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.actionValue)).getText().toString());
        }
        return labels;
    }

    private static void choose(RecyclerView list, String label) {
        // indexOf gives -1 for an absent label and getChildAt(-1) gives null, so choosing a label
        // that is not listed fails with a NullPointerException.
        list.getChildAt(labels(list).indexOf(label)).performClick();
        Host.runFor(100);
    }

    @Test
    public void shareIconListsTargetsAndSendsTitleAndLinkToChosenApp() throws Exception {
        RecyclerView list = openShareDialog();
        List<String> labels = labels(list);
        // Facebook placeholder first, then Messaging; the next two may come in either order.
        assertEquals(List.of("Facebook", "Messaging"), labels.subList(0, 2));
        assertEquals(Set.of("WhatsApp", "Gmail"), new HashSet<>(labels.subList(2, 4)));
        // Only Notes remains, so the list has five rows for six entries: four installed apps plus
        // the placeholder, with Dropbox absent.
        assertEquals(List.of("Notes"), labels.subList(4, labels.size()));

        choose(list, "Notes");

        // getNextStartedActivity also removes the intent from the queue, so later reads see only
        // newer starts.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.notes", sent.getPackage());
        assertEquals(LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookPlaceholderOpensFacebookShareDialogWithMovieLink() throws Exception {
        choose(openShareDialog(), "Facebook");

        // No Facebook app: the SDK falls back to its web feed dialog in FacebookActivity.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // With no Facebook app installed, the intent goes to FacebookActivity rather than to a
        // package.
        assertEquals(FacebookActivity.class.getName(), sent.getComponent().getClassName());
        // The Facebook link carries only the URL, without the title that the text shares put in
        // front of it.
        assertEquals("https://video-share.example/video/movieCity",
                sent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                        .getBundle("params").getString("link"));
    }

    @Test
    public void installedFacebookAppTakesPlaceholdersPlaceAndMessengerGetsText() throws Exception {
        // Installed before openShareDialog adds its five, so the list now has seven apps to rank.
        installShareApp("com.facebook.katana", "Facebook app", "text/plain");
        installShareApp("com.facebook.orca", "Messenger", "text/plain");
        RecyclerView list = openShareDialog();
        List<String> labels = labels(list);
        // The installed app labelled "Facebook app" takes row 0 and the placeholder row
        // disappears.
        assertEquals("Facebook app", labels.get(0));
        assertFalse(labels.contains("Facebook"));

        choose(list, "Messenger");

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals(LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gmailGetsGeneratedCoverImageThroughFileProvider() throws Exception {
        choose(openShareDialog(), "Gmail");
        // The image share starts later than the text shares, so this polls with peek, which leaves
        // the intent in the queue for the next line.
        Host.waitUntil("image share", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gm", sent.getPackage());
        assertEquals("image/*", sent.getType());
        assertEquals(LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
        // Masking with the flag checks that the read grant is set whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
                sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("to.jumps.ascape.fileprovider", image.getAuthority());
        // Left open: closing it needs java.io opened to Robolectric on this JDK.
        Bitmap bitmap = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(image));
        assertEquals(320, bitmap.getWidth()); // the size of movie-city-cover.png
        assertEquals(180, bitmap.getHeight());

        // a title with a slash in it is shared with the image too
        ParseQuery.getQuery(Movie.class).fromLocalDatastore().get("movieCity").put("title", "Day/Night");
        // tapShare reopens the dialog on the same screen; the apps installed earlier are still
        // present.
        choose(tapShare(), "Gmail");
        Host.waitUntil("image share again", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("Day/Night\nhttps://video-share.example/video/movieCity",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Stops and starts the details screen again, as leaving and returning to it does. */
    private void restart() {
        controller.pause().stop().restart().resume(); // restart() runs onStart
        Host.runFor(50);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the button's handler and anything it posts run before the test checks its effects.
        Host.runFor(50);
    }

    private AlertDialog rateDialog() {
        // ShadowDialog.getLatestDialog gives null when no dialog has been shown since the last
        // reset.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateDialogShowsOnThirdStartAndNeverAfterNoThanks() {
        openDetails();
        // openDetails was the first start and this restart is the second, so no prompt is shown
        // yet.
        restart();
        assertNull(ShadowDialog.getLatestDialog());

        // The third start shows the prompt.
        restart();
        AlertDialog dialog = rateDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.rate_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Clears the remembered dialog so the null check below sees only dialogs from the next
        // four starts.
        ShadowDialog.reset();
        for (int i = 0; i < 4; i++) {
            restart();
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateNowOpensStorePageAndEndsTheDialog() {
        openDetails();
        restart();
        restart();
        click(rateDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=to.jumps.ascape"), store.getData());
        ShadowDialog.reset();
        for (int i = 0; i < 4; i++) {
            restart();
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterStartsTheCountAgain() {
        openDetails();
        restart();
        restart();
        // The neutral button is "Later"; from here, two more starts show nothing and the third
        // shows the prompt again.
        click(rateDialog(), DialogInterface.BUTTON_NEUTRAL);
        ShadowDialog.reset();

        restart();
        restart();
        assertNull(ShadowDialog.getLatestDialog());
        restart();
        assertNotNull(rateDialog());
    }
}
