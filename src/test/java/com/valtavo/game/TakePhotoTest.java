/*
 * Follows the photo flow from TakePhoto through the storage permission and the album pick to the
 * saved picture and the message to the game. Pictures are real encoded files. What the game
 * receives is read back from log entries tagged UnityPlayer, which UnitySendMessage writes as
 * object.method(message). A successful pick must leave a JPEG at image.jpg in the external
 * Pictures directory and send its path once.
 */
package com.valtavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes bitmap encoding and decoding produce real image data and sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePhotoTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);
    private final String savedPath =
            activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/image.jpg";

    /** Drains the started activities and gives the album pick among them, or null. */
    private ShadowActivity.IntentForResult albumPick() {
        ShadowActivity.IntentForResult pick = null;
        // Every start is drained, not just the first, so the latest album pick is found whatever
        // else TakePhoto started, and later calls see only new starts.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_PICK.equals(started.intent.getAction())) {
                pick = started;
            }
        }
        return pick;
    }

    private List<String> sentToUnity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Takes a photo with the permission granted and answers the album pick with a 120x80 picture. */
    private void pickPicture(boolean compress) throws Exception {
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granting storage first lets TakePhoto open the album at once instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.TakePhoto(compress);
        ShadowActivity.IntentForResult pick = albumPick();
        // The result carries the picked file as a file Uri and is delivered under the pick's own
        // request.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private void assertSaved(int width, int height) throws Exception {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decoding only the bounds fills in type, width and height without loading pixels.
        size.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(savedPath)) {
            BitmapFactory.decodeStream(in, null, size);
        }
        assertEquals("image/jpeg", size.outMimeType);
        assertEquals(width, size.outWidth);
        assertEquals(height, size.outHeight);
        // Exactly one message must reach the game, naming GameManager.LoadUserCustomizeHead with
        // the saved path.
        assertEquals(List.of("GameManager.LoadUserCustomizeHead(" + savedPath + ")"), sentToUnity());
    }

    @Test
    public void compressedPictureIsSavedAt60x60AndSent() throws Exception {
        pickPicture(true);
        // With compression the 120x80 picture becomes 60x60, so the aspect ratio is not kept.
        assertSaved(60, 60);
    }

    @Test
    public void uncompressedPictureKeepsItsSize() throws Exception {
        pickPicture(false);
        // Without compression the size stays 120x80, but the file is still JPEG.
        assertSaved(120, 80);
    }

    @Test
    public void albumOpensOnlyWhenStoragePermissionIsGranted() {
        ShadowActivity.PermissionsRequest notification = shadow.getLastRequestedPermission();
        activity.TakePhoto(true);
        ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
        // Without the grant, TakePhoto asks for storage first and opens no album.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        assertNull(albumPick());

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A grant answering the launch's notification request opens nothing; only the answer to
        // the storage request's code opens the album.
        activity.onRequestPermissionsResult(notification.requestCode, notification.requestedPermissions, granted);
        assertNull(albumPick());
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, granted);
        assertNotNull(albumPick());
    }

    @Test
    public void cancelledPickSendsNothingAndCropResultSendsCropFile() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.TakePhoto(true);
        // A cancelled pick with null data sends nothing to the game.
        shadow.receiveResult(albumPick().intent, Activity.RESULT_CANCELED, null);
        assertTrue(sentToUnity().isEmpty());

        Intent crop = new Intent("com.android.camera.action.CROP");
        activity.startActivityForResult(crop, 3);
        // A successful result for request code 3 sends the crop file's path even though the result
        // intent carries no data.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("GameManager.LoadUserCustomizeHead(" + PhotoUtil.getCropUriFile().getPath() + ")"),
                sentToUnity());
    }
}
