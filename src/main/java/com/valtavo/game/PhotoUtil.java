/*
 * Names the fixed files that camera and crop output go to in the current activity's external
 * Pictures directory. It also rescales an image read from a content Uri into a cache PNG and
 * writes bitmaps as JPEG. Because the names are fixed, each new result overwrites the last.
 */
package com.valtavo.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PhotoUtil {
    private static final String TAG = "PhotoUtil";

    /**
     * 拍照输出文件
     */
    public static Uri getCameraUriFile() {
        return Uri.fromFile(new File(getPictureDir(), "camera.jpg"));
    }

    /**
     * 裁剪输出文件
     */
    public static Uri getCropUriFile() {
        return Uri.fromFile(new File(getPictureDir(), "crop.jpg"));
    }

    private static File getPictureDir() {
        // Reads UnityPlayer.currentActivity, so the Uri helpers work only once
        // UnityPlayerActivity.onCreate has set that field.
        return UnityPlayer.currentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * 读取图片并缩放到指定宽高，保存到应用缓存目录，失败返回null
     */
    public static Uri CompressBitMapUri(Context context, Uri uri, int width, int height) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // If the stream can't be decoded, decodeStream gives null and the scaling throws. The
            // catch below turns that, like a bad width or height, into a null result.
            Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), width, height, true);
            File file = new File(context.getCacheDir(), "compress.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return Uri.fromFile(file);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "CompressBitMapUri failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * 将图片以JPEG格式保存到指定路径
     */
    public static boolean SaveBitmap(Bitmap bitmap, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality runs from 0 to 100, and any existing file at path is truncated and replaced.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            Log.i(TAG, "SaveBitmap failed: " + e.getMessage());
            return false;
        }
    }
}
