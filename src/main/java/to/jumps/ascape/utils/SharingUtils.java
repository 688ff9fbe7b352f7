/*
 * Lets the user pick a share target and then sends a movie's title and link to it. openShareDialog
 * shows a ShareDialogFragment, and the ResolveInfo the user picks goes to publishRule. publishRule
 * checks substrings of the package name and chooses one of three paths: a Facebook SDK link
 * dialog, a plain text ACTION_SEND, or an image ACTION_SEND. The image path renders a JPEG on a
 * background ImageGenerator thread into a "share" folder under the cache directory. It then
 * exposes the file through a FileProvider URI and reports back through OnImageGeneratedCallback.
 * The caller's ProgressShowListener is shown before rendering and hidden on either outcome.
 */
package to.jumps.ascape.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import to.jumps.ascape.R;
import to.jumps.ascape.callback.ProgressShowListener;
import to.jumps.ascape.fragments.ShareDialogFragment;
import to.jumps.ascape.model.Movie;

public class SharingUtils {

    /**
     * Substrings that publishRule matches against the chosen package name.
     */
    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
    public static final String PINTEREST = "pinterest";
    public static final String INSTAGRAM = "instagram";

    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String CUSTOM_FB_PACKAGE = "com.facebook.customcreated.for.dbi";
    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String MESSAGING_PACKAGE = "com.android.mms";
    public static final String PINTEREST_PACKAGE = "com.pinterest";
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * Package names kept in a HashSet so membership checks take constant time.
     */
    public static final Set<String> EXCLUDED_PACKAGES = new HashSet<String>(Arrays.asList(
            INSTAGRAM_PACKAGE,
            PINTEREST_PACKAGE,
            "com.android.bluetooth",
            "com.android.nfc",
            "com.dropbox.android",
            "com.google.android.apps.docs",
            "com.google.android.keep",
            "com.google.android.apps.maps",
            "com.estrongs.android.pop",
            "com.google.android.apps.photos",
            "com.ideashower.readitlater.pro",
            "com.instapaper.android"
    ));

    public static final Set<String> PROMOTED_PACKAGES = new HashSet<String>(Arrays.asList(
            "com.google.android.email",
            "com.google.android.gm",
            "com.kakao.talk",
            "com.sina.weibo",
            "com.whatsapp"
    ));

    /**
     * Cache subfolder that ImageGenerator writes into. FileProvider can only build a URI for files
     * under a path its configuration covers.
     */
    private static final String SHARE_IMGS_DIR = "share";

    /**
     * The dialog only reports which activity was picked. The captured activity, movie and listener
     * are used later, when publishRule runs on that pick.
     */
    public static void openShareDialog(final FragmentActivity activity, final Movie data,
            final ProgressShowListener progressListener) {
        ShareDialogFragment.newInstance(new ShareDialogFragment.ShareDialogListener() {
            @Override public void onShare(ResolveInfo info) {
                publishRule(activity, data, info, progressListener);
            }
        }).show(activity.getSupportFragmentManager());
    }

    /**
     * Targets the text intent at the resolved activity whose package starts with application.
     * Because setPackage is called on every match, the last match wins. If nothing matches, the
     * method returns without sharing anything.
     */
    private static void publishText(Activity activity, final Movie data, String application,
            final ProgressShowListener progressListener) {
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("text/*");
        String packageName = null;
        List<ResolveInfo> resInfoList = activity.getPackageManager().
                queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String currentPackageName = resolveInfo.activityInfo.packageName;
            // application is a full package name from publishRule, so startsWith matches that
            // package itself and also any package name that extends it.
            if (currentPackageName != null && currentPackageName.startsWith(application)) {
                packageName = currentPackageName;
                share.setPackage(currentPackageName);
            }
        }

        if (packageName != null) {
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The shared text is the title, a newline, then a video link built from the movie's
            // object id.
            share.putExtra(Intent.EXTRA_TEXT,
                    data.getTitle() + "\n" + "https://video-share.example/video/" + data.getObjectId());
            activity.startActivity(share);
        }
    }

    private static void publishImage(final Activity activity, final Movie data,
            final String application, final ProgressShowListener progressListener) {
        final Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/*");
        String packageName = null;
        List<ResolveInfo> resInfoList = activity.getPackageManager().
                queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String currentPackageName = resolveInfo.activityInfo.packageName;
            if (currentPackageName != null && currentPackageName.startsWith(application)) {
                packageName = currentPackageName;
                share.setPackage(currentPackageName);
            }
        }

        // Progress is shown only when a target exists. Both callback branches hide it, so the
        // indicator cannot be left showing after either outcome.
        if (packageName != null) {
            progressListener.showProgress();
            runBitmapGenerating(activity, data, new OnImageGeneratedCallback() {
                @Override public void onImageGenerated(Uri uri) {
                    // The callbacks run on the ImageGenerator thread, so the progress change is
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            progressListener.hideProgress();
                        }
                    });
                    // Set what we want to share
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // uri is a FileProvider content URI. The read grant added above lets the
                    // receiving app open it.
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.putExtra(Intent.EXTRA_TEXT,
                            data.getTitle() + "\n" + "https://video-share.example/video/" + data
                                    .getObjectId());
                    activity.startActivity(share);
                }

                @Override public void onFailed() {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            progressListener.hideProgress();
                        }
                    });
                }
            });
        }
    }

    /**
     * Uses the Facebook SDK share dialog instead of an intent. It carries the video link, the
     * title, the title-plus-link text as description, and the movie's cover URL as the image.
     */
    private static void publishFacebook(Activity activity, final Movie data) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse("https://video-share.example/video/" + data.getObjectId()));
        builder.setContentTitle(data.getTitle());
        builder.setContentDescription(
                data.getTitle() + "\n" + "https://video-share.example/video/" + data.getObjectId());
        builder.setImageUrl(Uri.parse(data.getCoverUrl()));
        ShareDialog.show(activity, builder.build());
    }

    /**
     * Checks run in order and the first match wins. For example, "com.facebook.katana" contains
     * "facebook" and goes to publishFacebook. "com.facebook.orca" is excluded there and matches no
     * later substring, so it ends in publishText. "com.google.android.gm" contains "android.gm"
     * and goes to publishImage. Nothing is shared when activityInfo is null, the package name is
     * empty, or data is null.
     */
    private static void publishRule(final Activity activity, final Movie data, ResolveInfo info,
            final ProgressShowListener progressListener) {
        String packageName = null;
        if (info.activityInfo != null) {
            packageName = info.activityInfo.packageName;
        }

        if (!TextUtils.isEmpty(packageName) && data != null) {
            if (packageName.contains(FACEBOOK) && !packageName.equals("com.facebook.orca")) {
                publishFacebook(activity, data);
            } else if (packageName.contains("android.email") || packageName.contains("android.gm")) {
                publishImage(activity, data, packageName, progressListener);
            } else if (packageName.contains("android.mms")) {
                publishText(activity, data, packageName, progressListener);
            } else if (packageName.contains(TWITTER)) {
                publishImage(activity, data, packageName, progressListener);
            } else if (packageName.contains("whatsapp")) {
                publishImage(activity, data, packageName, progressListener);
            } else if (packageName.contains(INSTAGRAM)) {
                publishImage(activity, data, packageName, progressListener);
            } else {
                publishText(activity, data, packageName, progressListener);
            }
        }
    }

    /**
     * Image share aimed at packages whose name starts with INSTAGRAM_PACKAGE.
     */
    private static void publishInstagram(final Activity activity, final Movie data,
            final ProgressShowListener progressListener) {
        publishImage(activity, data, INSTAGRAM_PACKAGE, progressListener);
    }

    /**
     * Collects every activity that accepts a text/plain ACTION_SEND and has a non-null package
     * name. The result is a HashSet, so the query's order is not kept.
     */
    public static Set<ResolveInfo> findPhotoClients(final PackageManager pm) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        final Set<ResolveInfo> result = new HashSet<ResolveInfo>();
        final List<ResolveInfo> resInfos = pm
                .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (final ResolveInfo resInfo : resInfos) {
            if (resInfo.activityInfo.packageName != null) {
                result.add(resInfo);
            }
        }
        return result;
    }

    private static void runBitmapGenerating(Context context, Movie data,
            OnImageGeneratedCallback callback) {
        // Each call starts a new thread, so concurrent shares render in parallel.
        new ImageGenerator(context, data, callback).start();
    }

    /**
     * Worker thread that produces or reuses the cached JPEG for one movie. It then calls exactly
     * one method of the callback, on this worker thread.
     */
    private static class ImageGenerator extends Thread {
        private OnImageGeneratedCallback callback;
        private Context context;
        private Movie data;

        public ImageGenerator(Context context, Movie data, OnImageGeneratedCallback callback) {
            this.callback = callback;
            this.context = context;
            this.data = data;
        }

        @Override public void run() {
            File imgDir = new File(this.context.getCacheDir(), SHARE_IMGS_DIR);
            if (!imgDir.exists()) {
                imgDir.mkdirs();
            }
            // The file is named after the movie's id, so each movie has its own cached image
            // whatever its title holds.
            File imgFile = new File(imgDir, data.getObjectId() + ".jpg");

            // An existing file is reused as is, so changes to the movie after the first render do
            // not alter its shared image.
            if (!imgFile.exists()) {
                try {
                    Bitmap shareBitmap = BitmapUtil.generateSharableBitmap(context, data);
                    if (shareBitmap != null) {
                        FileOutputStream fileOutputStream = new FileOutputStream(imgFile);
                        // Written as JPEG at quality 90.
                        shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                        fileOutputStream.close();
                    } else {
                        // A null file marks failure for the check below. The same holds for a null
                        // bitmap and for any exception while writing.
                        imgFile = null;
                    }
                } catch (Exception e) {
                    imgFile = null;
                }
            }
            if (imgFile == null) {
                this.callback.onFailed();
            } else {
                this.callback.onImageGenerated(getUriForFile(context, imgFile));
            }
        }
    }

    /**
     * Outcome of one ImageGenerator run. Exactly one of the two methods is called, and it is
     * called off the UI thread.
     */
    private interface OnImageGeneratedCallback {
        void onImageGenerated(Uri uri);
        void onFailed();
    }

    /**
     * The authority comes from a string resource and must match the FileProvider declared for the
     * app. Otherwise getUriForFile throws.
     */
    private static Uri getUriForFile(Context context, File file) {
        return FileProvider
                .getUriForFile(context, context.getString(R.string.file_provider_authorities), file);
    }
}
