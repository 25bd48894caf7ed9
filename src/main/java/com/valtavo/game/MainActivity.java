/*
 * Unity host activity that adds native helpers for the game: picking and shrinking an avatar
 * image, clipboard access, launch-link data, package and channel queries, and opening other apps.
 * The image path runs TakePhoto, then the storage permission check, then the album picker.
 * onActivityResult then saves or crops the image, and the final file path goes to the GameObject
 * named by UnityObjName through UnitySendMessage. Clipboard writes are posted to a handler created
 * in onCreate, and the query of a VIEW launch intent is stored once in onCreate for getLaunchData
 * to hand out.
 */
package com.valtavo.game;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends UnityPlayerActivity {
    private static final String TAG = "Unity";
    /**
     * Set to this activity in onCreate; used later for the main looper and for starting other
     * apps.
     */
    private Context mContext;
    /**
     * Name of the Unity GameObject that receives LoadUserCustomizeHead with the saved image path.
     */
    private static final String UnityObjName = "GameManager";

    /**
     * Fetched lazily by whichever of the clipboard handler or GetTextFromClipboard runs first.
     */
    private ClipboardManager myClipboard;
    private ClipData myClip;

    private static final int REQUEST_CODE_STORAGE = 101;
    /**
     * Set by TakePhoto and read when the album result arrives, so it decides that pick's branch in
     * onActivityResult.
     */
    private boolean isCompressPicture = true; //是否压缩图片
    /**
     * Request code of the launch's notification permission request.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * File name used inside the app's external Pictures directory for the saved avatar. Each save
     * overwrites the same path.
     */
    private String ImageName_Unity = "image.jpg"; //设置上传图片的文件名称
    /**
     * Query string of the launching VIEW intent, consumed once by getLaunchData.
     */
    private String m_szLaunchData = "";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = this;
        // Runs before anything else reads m_szLaunchData, so the launch query is ready once
        // onCreate returns.
        getURLData();
        Log.i(TAG, "UnityPlayerActivity start");

        // Android 13 推送权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
             if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQUEST_CODE);
            }
        }

        // Bound to the main looper, so setPrimaryClip always runs on the UI thread whichever
        // thread calls ClipDataToClipboard.
        mClipboardHandler = new Handler(mContext.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.i(TAG, "myClipboard:" + msg.obj.toString());
                try {
                    myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String text = msg.obj.toString();
                    myClip = ClipData.newPlainText("text", text);
                    myClipboard.setPrimaryClip(myClip);
                } catch (Exception ex) {
                    Log.i(TAG, "myClipboard  ex:" + ex.getMessage() + "  myClipboard:" + String.valueOf(myClipboard));

                }
            }
        };

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public boolean hasPermission(String permission) {
        Log.i(TAG, "SdkVersion:" + Build.VERSION.SDK_INT);
        // Activity.checkSelfPermission, so the answer reflects runtime grants on API 23 and later.
        int permissionCheck = checkSelfPermission(permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * 拍照/读取相册权限申请
     */
    void requestExternalStorage() {
        Log.i(TAG, "SdkVersion:" + Build.VERSION.SDK_INT);
        // When the permission is missing, the album opens only later from
        // onRequestPermissionsResult. A denial ends the flow with no message to the game.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permission, REQUEST_CODE_STORAGE);
        } else {
            doTakePhoto();
        }
    }

    /**
     * 权限回调
     *
     * @param requestCode  权限请求码
     * @param permissions  需要申请的权限(可以不止一个)
     * @param grantResults 授予状态
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult:requestCode=>" + requestCode + ", grantResults[0]: "
                + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
        // Only the first result of the storage request is checked. An empty array, as after a
        // cancelled dialog, is ignored.
        if (requestCode == REQUEST_CODE_STORAGE && grantResults.length > 0) {
            int result = grantResults[0];
            if (result == PackageManager.PERMISSION_GRANTED) {
                doTakePhoto();
            }
        }
    }

    /**
     * 启动拍照
     */
    public void TakePhoto(boolean isCompressPicture) {
        // Stores the flag, then opens the album once storage permission is granted.
        this.isCompressPicture = isCompressPicture;
        requestExternalStorage();
    }

    //手机拍照
    private static final int PHOTOGRAPH = 1;
    //选择照片
    private static final int PHOTOZOOM = 2;
    //裁剪照片
    private static final int PHOTORESULT = 3;
    private static final String MIME_TYPE_IMAGE = "image/*";

    /**
     * Goes straight to the album picker; the camera path is not entered from here.
     */
    void doTakePhoto() {
        openAlbum();
    }

    /**
     * 打开相册
     */
    private void openAlbum() {
        //使用系统自带的相册程序
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MIME_TYPE_IMAGE);
        startActivityForResult(intent, PHOTOZOOM);
    }

    /**
     * 调用摄像头
     */
    private void openCamera() {
        // The result comes back under PHOTOGRAPH, whose branch crops the same camera Uri.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //将拍照结果保存至SD卡
        intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoUtil.getCameraUriFile());
        startActivityForResult(intent, PHOTOGRAPH);
    }


    //============================图片裁剪处理 begin==========================================================
    /**
     * 裁剪
     */
    private void startPhotoZoom(Uri uri) {
        Log.i(TAG, "startPhotoZoom");
        // The crop output goes to PhotoUtil.getCropUriFile() instead of coming back in the result
        // intent. The PHOTORESULT branch reads it back from there.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Grants read and write access to the Uri so the crop activity can open the source and
        // write its output.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, MIME_TYPE_IMAGE);
        intent.putExtra("crop", "true");
        //裁剪框的比例，1：1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //裁剪后输出图片的尺寸大小
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        //不通过data返回数据，结果写入输出Uri
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoUtil.getCropUriFile());//裁剪输出文件路径
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PHOTORESULT); //裁剪完成后返回onActivityResult
    }

    //通过回调获得启动拍照ID
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "requestCode:" + requestCode + " resultCode :" + resultCode + " data:" + data);
        // Cancelled picks, captures and crops return here without calling super.onActivityResult.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (requestCode == PHOTOGRAPH) {
            //调用摄像头后，跳转至裁剪
            Log.i(TAG, "onActivityResult:拍照");
            startPhotoZoom(PhotoUtil.getCameraUriFile());
        } else if (requestCode == PHOTOZOOM) {
            //相册中读取照片后，跳转至裁剪
            Log.i(TAG, "onActivityResult:读取相册缩放图片");
            // The picked image's content Uri.
            Uri uri = data.getData();
            Log.i(TAG, "uri :" + uri);

            // Both save branches below write to this same path.
            String filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + ImageName_Unity;
            if (isCompressPicture) {
                // On API 30 and later the compressed image is saved directly without cropping.
                // Earlier versions send the 300 by 300 compressed image to the crop activity
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    //压缩
                    Uri newUri = PhotoUtil.CompressBitMapUri(this, uri, 60, 60);
                    Log.i(TAG, "newUri :" + newUri);

                    try (InputStream in = this.getContentResolver().openInputStream(newUri)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        //最终压缩
                        boolean isSuccess = PhotoUtil.SaveBitmap(bitmap, filePath, 50);
                        if (isSuccess) {
                            Log.i(TAG, "图片上传路径: " + filePath);
                            UnityPlayer.UnitySendMessage(UnityObjName, "LoadUserCustomizeHead", filePath);
                        } else {
                            Log.i(TAG, "源图片 另存为失败 " + newUri);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, "源图片处理异常 :" + newUri);
                    }
                } else {
                    Uri newUri = PhotoUtil.CompressBitMapUri(this, uri, 300, 300);
                    Log.i(TAG, "newUri :" + newUri);
                    // A null Uri from compression ends the flow silently.
                    if (newUri != null) {
                        startPhotoZoom(newUri);
                    }
                }
            } else { //不压缩直接保存
                try (InputStream in = this.getContentResolver().openInputStream(uri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    //最终保存
                    boolean isSuccess = PhotoUtil.SaveBitmap(bitmap, filePath, 100);
                    if (isSuccess) {
                        Log.i(TAG, "图片上传路径: " + filePath);
                        UnityPlayer.UnitySendMessage(UnityObjName, "LoadUserCustomizeHead", filePath);
                    } else {
                        Log.i(TAG, "源图片 另存为失败 " + uri);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG, "源图片处理异常 :" + uri);
                }
            }
        } else if (requestCode == PHOTORESULT) { //裁剪返回
            Log.i(TAG, "onActivityResult:裁剪处理结果");
            // The crop writes to the fixed output Uri given in startPhotoZoom, so the path is read
            // from there rather than from data.
            Uri uri = PhotoUtil.getCropUriFile();
            Log.i(TAG, "uri :" + uri);

            try {
                // The file path component of the crop Uri is what Unity receives.
                String path = uri.getPath();
                Log.i(TAG, "图片上传路径: " + path);
                UnityPlayer.UnitySendMessage(UnityObjName, "LoadUserCustomizeHead", path);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "裁剪处理结果 :" + uri);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取本应用的metaData
     *
     * @param strName metaData的键
     */
    public String GetMetaData(String strName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        // Returns null when the key is absent from the manifest meta-data. NameNotFoundException
        // from the lookup reaches the caller.
        return applicationInfo.metaData.getString(strName);
    }

    private Handler mClipboardHandler;

    /**
     * 复制到剪切板
     */
    public void ClipDataToClipboard(String data) {
        // Relies on mClipboardHandler, which exists only after onCreate has run. The text travels in
        // msg.obj, and msg.what is not read by the handler.
        Message msg = new Message();
        msg.obj = data;
        msg.what = 1;
        mClipboardHandler.sendMessage(msg);
    }

    /**
     * 获取剪切板内容
     */
    public String GetTextFromClipboard() {
        String result = "";
        // Created on first use if the clipboard handler has not already done it.
        if (myClipboard == null) {
            myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        // Only the text of the first clip item is returned. An empty clipboard or a clip with no
        // text returns "".
        if (myClipboard.hasPrimaryClip()) {
            CharSequence text = myClipboard.getPrimaryClip().getItemAt(0).getText();
            if (text != null) {
                result = text.toString();
            }
        }
        return result;
    }


    /**
     * 获取版本号
     */
    public String GetVersionInfo(String packageName) {
        //获取packageManager
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        // Defaults give "0|0" when the lookup throws, for example for a package that is not
        // installed. A found package gives the code, a bar and the name, such as "12|1.2.0".
        String versionName = "0";
        int versionCode = 0;
        try {
            //获取包信息
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode + "|" + versionName;
    }

    /**
     * 获取包名
     */
    public String GetPackagerName(){
        return getPackageName();
    }


    private void getURLData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Only VIEW intents carrying a data Uri are read. The raw query without the "?" is
            // stored, for example a=1&b=2.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null) {

                    //取出附带的所有参数
                    String unique = uri.getQuery();
                    if (unique != null) {
                        Log.i("getURLData ==> ", unique);
                        m_szLaunchData = unique;
                    }
                }
            }
        }
    }



    /**
     * Read-once: the stored query is cleared, so a second call returns "".
     */
    public String getLaunchData() {
        String szTemp = m_szLaunchData;
        m_szLaunchData = "";

        return szTemp;
    }

    /**
     * 获取相册路径（getExternalStoragePublicDirectory/Pictures）
     */
    public String GetGalleryPath() {
        File file = null;
        // The public Pictures directory is used when external storage is mounted; otherwise the
        // app's internal files directory. Appending "" leaves the path unchanged.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 已挂载
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
        } else {
            file = new File(UnityPlayer.currentActivity.getFilesDir(), "");
        }
        String path = file.getPath();
        Log.i(TAG, "相册路径: " + path);
        return path;
    }

    /**
     * 刷新相册
     */
    public void RefreshGallery(String path) {
        // Scanning is asynchronous and returns at once. The listener only logs, so the caller gets
        // no completion signal.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "RefreshGallery Finished scanning " + path);
                    }
                });
    }

    /**
     * 判断是否有应用可唤起（可根据官方文档判断E.g.：https://wa.me/abc & tg://resolve?domain=abc）
     * @param scheme
     * @return
     */
    public boolean isAppInstalled(String scheme) {
        Uri uri = Uri.parse(scheme);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // True when any activity on the device resolves a VIEW intent for the Uri, whether a
        // custom scheme or an https link.
        ComponentName resolvedActivity = intent.resolveActivity(getPackageManager());
        Log.e(TAG, "isAppInstalled: scheme: " + scheme + ", intent: " + intent + ", componentName: " + resolvedActivity);
        if (resolvedActivity != null) {
            return true;
        }
        return false;
    }

    /**
     * 打开app
     * @param pkgUrl
     */
    public void OpenAppClient(String pkgUrl) {
        // Failures such as no matching activity are logged and swallowed.
        try {
            Uri uri = Uri.parse(pkgUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception ex) {
            Log.i(TAG, "打开APP异常:" + ex.getMessage());
        }
    }

    /**
     * 检测是否安装应用
     * @param packageName
     * @return
     */
    public int CheckIsInstall(String packageName) {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;//需要try catch
        try {
            // getPackageInfo throws for a missing package, which lands in the catch and returns 0.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return 1;//安装了
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;//未安装
    }

    /**
     * 通过包名唤起功能
     * @param packageName 包名
     */
    public boolean OpenClientAppByPackageName(String packageName) {
        // Returns false both for a package that is not installed and for one with no launchable
        // activity.
        if (CheckIsInstall(packageName) != 0) {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * 打开whatsapp并发消息
     */
    public void OpenWhatsAppAndSendMsg(String strPhoneNumber, String strMsg) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The phone number and message are inserted into the URL as given.
        String url = "https://api.whatsapp.com/send?phone=" + strPhoneNumber + "&text=" + strMsg;
        sendIntent.setData(Uri.parse(url));
        // Restricting the intent to this package makes it fail with ActivityNotFoundException when
        // the app is absent, instead of opening a browser.
        sendIntent.setPackage("com.whatsapp");
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "OpenWhatsAppAndSendMsg异常:" + e.getMessage());
        }
    }


    /**
     * 支付初始化（空实现）
     */
    public void InitGooglePay() {

    }

    /**
     * Google GMS 测试
     */
    public void TestGoogleSDK() {
        Log.e(TAG, "TestGoogleSDK:");
    }

    /**
     * 获取渠道信息
     * @return
     */
    public String GetChannelInfo() {
        // Yields "unknown" whenever the channel block cannot be found or parsed.
        return ChannelUtil.getChannel(this);
    }
}
