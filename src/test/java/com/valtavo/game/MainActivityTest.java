/*
 * Exercises the MainActivity methods the game calls, each against a fresh activity that
 * Robolectric takes through create, start and resume. The tests cover the launch permission
 * request, the read-once deep-link query, clipboard copy and read, meta-data and version strings,
 * the gallery directory and media scan, and finding and opening other apps. Package-manager state
 * is shaped per test through shadows, and started intents are read back from the shadow activity
 * rather than run.
 */
package com.valtavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void launchAsksForNotificationPermission() {
        // Launch alone, through setup, must already have asked for POST_NOTIFICATIONS; the test
        // reads the most recent request.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void deepLinkQueryIsReadOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("valtavo://open?room=12&from=share"));
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The first read gives the link's query without the question mark and the second gives an
        // empty string, so the data is consumed on read.
        assertEquals("room=12&from=share", linked.getLaunchData());
        assertEquals("", linked.getLaunchData());
        assertEquals("", activity.getLaunchData());
        Intent bare = new Intent(Intent.ACTION_VIEW, Uri.parse("valtavo://open"));
        assertEquals("", Robolectric.buildActivity(MainActivity.class, bare).setup().get().getLaunchData());
    }

    @Test
    public void clipboardGivesBackCopiedText() {
        assertEquals("", activity.GetTextFromClipboard());
        activity.ClipDataToClipboard("invite code 42");
        // The main looper is idled so any work the copy posted there has run before the read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invite code 42", activity.GetTextFromClipboard());
        // A clip holding only a Uri and no text reads back as an empty string.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("head", Uri.parse("content://media/1")));
        assertEquals("", activity.GetTextFromClipboard());
    }

    @Test
    public void metaDataIsReadFromTheInstalledApp() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("unity.build-id", "b-7");
        // Meta-data is set on the package manager's record for the app's own package, so
        // GetMetaData must look it up there. A missing key gives null rather than an empty string.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.valtavo.game")
                .applicationInfo.metaData = metaData;
        assertEquals("b-7", activity.GetMetaData("unity.build-id"));
        assertNull(activity.GetMetaData("missing"));
    }

    @Test
    public void versionInfoComesFromTheManifest() {
        assertEquals("com.valtavo.game", activity.GetPackagerName());
        // Version info is the code and the name joined by a bar, here 1 and 1.0. An unknown
        // package gives 0|0 instead of failing.
        assertEquals("1|1.0", activity.GetVersionInfo(activity.GetPackagerName()));
        assertEquals("0|0", activity.GetVersionInfo("com.example.absent"));
    }

    @Test
    public void galleryPathFollowsStorageState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage gives the shared Pictures directory, while unmounted storage falls back
        // to the app's internal files directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                activity.GetGalleryPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(activity.getFilesDir().getPath(), activity.GetGalleryPath());
    }

    @Test
    public void refreshGalleryScansThePath() {
        activity.RefreshGallery("/sdcard/Pictures/shot.png");
        // The path shows up among the media scanner's saved paths, so the refresh goes through
        // MediaScannerConnection.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Pictures/shot.png"));
    }

    /**
     * Registers an activity for the package with the given intent filter, so package-manager
     * queries and resolution find it.
     */
    private void installApp(String packageName, IntentFilter filter) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void otherAppsAreFoundByLinkAndPackage() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tg");
        installApp("org.example.chat", filter);
        // A link counts as installed when some activity accepts a view intent for its scheme.
        // CheckIsInstall answers by package name with 1 or 0.
        assertTrue(activity.isAppInstalled("tg://resolve?domain=abc"));
        assertFalse(activity.isAppInstalled("nothing://here"));
        assertEquals(1, activity.CheckIsInstall("org.example.chat"));
        assertEquals(0, activity.CheckIsInstall("org.example.absent"));
    }

    @Test
    public void openClientAppStartsItsLaunchIntent() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The main/launcher filter gives the package a launch intent, which the open call needs.
        // An unknown package returns false.
        installApp("org.example.chat", filter);
        assertTrue(activity.OpenClientAppByPackageName("org.example.chat"));
        assertEquals("org.example.chat", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(activity.OpenClientAppByPackageName("org.example.absent"));
    }

    @Test
    public void linksOpenInOtherApps() {
        activity.OpenAppClient("tg://resolve?domain=abc");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The link is opened as a plain view intent with the given string as its data.
        assertEquals("tg://resolve?domain=abc", opened.getDataString());

        activity.OpenWhatsAppAndSendMsg("123", "hi");
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // The chat message is aimed at the com.whatsapp package, with phone and text passed as
        // query parameters.
        assertEquals("https://api.whatsapp.com/send?phone=123&text=hi", whatsApp.getDataString());
    }

    @Test
    public void hasPermissionFollowsTheGrant() {
        // No permission is granted by default, so the check starts out false.
        assertFalse(activity.hasPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(activity.hasPermission(Manifest.permission.CAMERA));
    }
}
