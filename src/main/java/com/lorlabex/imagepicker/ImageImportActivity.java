/*
 * An activity launched from Unity that gets an image, from the camera (type 0) or the gallery
 * (type 1), crops it to the requested size, saves it as a JPEG and reports the file path back.
 * onCreate reads the intent extras, checks permissions and calls startWork, which posts the camera
 * or pick request to the UI thread. onActivityResult then passes a capture or pick on to
 * requestCropImage, and passes the crop result to saveBitmapToFile and notifyImageImportResult.
 * The camera output, the copied pick, the crop target and the saved bitmap all share the one temp
 * file from getTempOutputFilePath. notifyImageImportResult sends the path to the Unity object and
 * method named in the intent, or, when no Unity activity exists, uploads the file as multipart
 * form data from a background thread.
 */
package com.lorlabex.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.lorlabex.tools.premission.PermissionUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageImportActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Permissions checked before a capture (type 0); onCreate passes them through
     * PermissionUtil.compatiblePermissions and reassigns this static array, so the adjusted list
     * persists for later instances.
     */
    private static String[] ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Permissions checked before a pick (type 1); the same as the capture list but without CAMERA.
     */
    private static String[] ALL_PERMISSIONS_FOR_PICK_IMAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Passed to ActivityCompat.requestPermissions when the user presses the confirm button of the
     * permission dialog.
     */
    private static final int REQUEST_PERMISSION_CODE = 1;

    /**
     * Unity object and method that receive the image path in notifyImageImportResult; an empty
     * path signals failure.
     */
    protected String m_callbackGameObjectName;
    protected String m_callbackFunctionName;

    /**
     * Upload endpoint and token, used only by the fallback upload when no Unity activity is alive.
     */
    protected String m_url;
    protected String m_token;
    /**
     * Localized texts from the intent: the dialog message, the toasts for failed and forbidden
     * permissions, and the confirm button label.
     */
    protected String m_languagePermissionDesc;
    protected String m_languagePermissionFailed;
    protected String m_languagePermissionForbid;
    protected String m_languageConfirm;

    /**
     * Request codes that onActivityResult uses to tell the capture, pick and crop results apart.
     */
    protected int REQUEST_CODE_IMAGE_CAPTURE = 2000;
    protected int REQUEST_CODE_IMAGE_PICK = 2001;
    protected int REQUEST_CODE_IMAGE_CROP = 2002;

    protected String LOG_SCHEME = "TestCamera";

    /**
     * 0 captures with the camera, 1 picks from the gallery; startWork finishes at once for any
     * other value.
     */
    protected int m_workType = 0;
    /**
     * Requested crop size; onCreate overwrites these with the width and height extras, defaulting
     * to 128 each.
     */
    protected int m_outputImageWidth = 0x100;
    protected int m_outputImageHeight = 0x100;

    /**
     * Set after the first result is reported, so any later call to notifyImageImportResult returns
     * early.
     */
    protected boolean m_requestProcessed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = PermissionUtil.compatiblePermissions(ALL_PERMISSIONS_FOR_CAPTURE_IMAGE);
        ALL_PERMISSIONS_FOR_PICK_IMAGE = PermissionUtil.compatiblePermissions(ALL_PERMISSIONS_FOR_PICK_IMAGE);

        Intent intent = getIntent();
        // Every setting comes from the launching intent; a missing string extra stays null.
        m_workType = intent.getIntExtra("type", 0);
        m_outputImageWidth = intent.getIntExtra("width", 128);
        m_outputImageHeight = intent.getIntExtra("height", 128);
        m_callbackGameObjectName = intent.getStringExtra("gameobject");
        m_callbackFunctionName = intent.getStringExtra("function");

        m_url = intent.getStringExtra("url");
        m_token = intent.getStringExtra("token");

        m_languagePermissionDesc = intent.getStringExtra("language_permission_desc");
        m_languagePermissionFailed = intent.getStringExtra("language_permission_failed");
        m_languagePermissionForbid = intent.getStringExtra("language_permission_forbid");
        m_languageConfirm = intent.getStringExtra("language_confirm");

        Log.d(LOG_SCHEME, null == m_url ? "null url" : m_url);

        // When saved state carries the flag, the permission check and startWork are skipped, so no
        // second camera or picker is launched; only the result of the one already running is
        // awaited in onActivityResult.
        if (null != savedInstanceState && savedInstanceState.getBoolean("low_memory_killed")) {
            // 重新创建
            Log.d(LOG_SCHEME, "recreate after low memory killed");
        } else {
            Log.d(LOG_SCHEME, "onCreate");
            m_requestProcessed = false;
            // With a permission missing, requestPermissions shows a dialog and returns false, and
            // the work then starts from onRequestPermissionsResult instead.
            if (requestPermissions()) {
                startWork();
            }
        }

        // Builds a plain layout with a centered "Uploading..." label, the only view this activity
        // shows itself.
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParmas = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(this);
        textView.setText("Uploading...");
        textView.setTextSize(10);
        textView.setGravity(Gravity.CENTER);
        rl.addView(textView);
        addContentView(rl, layoutParmas);
        setContentView(rl);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is written on every state save, not only under low memory, so onCreate treats
        // any recreation the same way.
        outState.putBoolean("low_memory_killed", true);// 标记被系统回收, 重建时不再重复发起请求
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /// 请求权限
    public boolean requestPermissions() {
        Log.d(LOG_SCHEME, "requestPermissions");

        // Capture is the default list; only type 1 switches to the pick list.
        String[] allPermissions = ALL_PERMISSIONS_FOR_CAPTURE_IMAGE;
        if (m_workType == 1) {
            allPermissions = ALL_PERMISSIONS_FOR_PICK_IMAGE;
        }
        boolean needRequestPermission = false;
        // Stops at the first permission not granted; one missing permission is enough to request
        // the whole list again.
        for (String allPermission : allPermissions) {
            int checkSelfPermission = ActivityCompat.checkSelfPermission(this, allPermission);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission = true;
                break;
            }
        }
        final String[] allNeedPermissions = allPermissions;
        if (needRequestPermission) {
            // The dialog cannot be cancelled, so its confirm button is the only way on, and it
            // triggers the system request.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(m_languagePermissionDesc)
                    .setPositiveButton(m_languageConfirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ImageImportActivity.this, allNeedPermissions, REQUEST_PERMISSION_CODE);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            Log.d(LOG_SCHEME, "requestPermissions return false");
            return false;
        }
        Log.d(LOG_SCHEME, "requestPermissions return true");
        return true;
    }

    /// 开始工作
    public void startWork() {
        Log.d(LOG_SCHEME, "startWork");
        // 0: capture image
        // 1, pick image
        switch (m_workType) {
            case 0: {
                // capture image
                Log.d(LOG_SCHEME, "requestCaptureImage");
                requestCaptureImage(m_outputImageWidth, m_outputImageHeight);
                break;
            }
            case 1: {
                // pick image
                Log.d(LOG_SCHEME, "requestPickImage");
                requestPickImage(m_outputImageWidth, m_outputImageHeight);
                break;
            }
            // An unknown type closes the activity without calling notifyImageImportResult, so no
            // callback is sent.
            default: {
                finish();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 判断是否完全授权
        boolean allPermissionGranted = true;
        // Every result must be granted; the loop logs each permission and keeps going after a
        // denial.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.d(LOG_SCHEME, permissions[i] + "is not granted");
                allPermissionGranted = false;
            } else {
                Log.d(LOG_SCHEME, permissions[i] + "is granted");
            }
        }
        if (allPermissionGranted) {
            startWork();
        } else {
            boolean permissionForbid = false;
            // shouldShowRequestPermissionRationale is true for a permission the user denied but
            // can still be asked about; if any is, the forbid text is shown, otherwise the failed
            // text.
            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    Log.d(LOG_SCHEME, permissions[i] + "is forbid");
                    permissionForbid = true;
                }
            }
            if (permissionForbid) {
                Toast.makeText(this, m_languagePermissionForbid, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, m_languagePermissionFailed, Toast.LENGTH_LONG).show();
            }
            // Either kind of denial reports failure with an empty path, which also finishes the
            // activity.
            notifyImageImportResult(false, "");
        }
    }

    /// 请求拍照
    public void requestCaptureImage(final int width, final int height) {
        // Posted to the UI thread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestCaptureImage(width, height);
            }
        });
    }

    /// 请求导入图片
    public void requestPickImage(final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestPickImage(width, height);
            }
        });
    }

    /**
     * Uses the app's external files dir when external storage is mounted, otherwise internal
     * files; both end in an image_import folder.
     */
    protected String getTempOutputFilePath() {
        File fileDir;
        // sdcard是否存在
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fileDir = getExternalFilesDir("image_import");
        } else {
            File parent = getFilesDir();
            fileDir = new File(parent, "image_import");
        }

        if (null != fileDir) {
            if (!fileDir.exists() || !fileDir.isDirectory()) {
                fileDir.mkdirs();
            }
        }
        // For a folder .../files/image_import this gives .../files/image_import/temp.jpg, the
        // single file that each step overwrites.
        String filePath = fileDir + "/temp.jpg";
        Log.d("sdk-log", "[ImageImportActivity|getTempOutputFilePath]==> " + filePath);
        return filePath;
    }

    /// 临时输出路径
    protected Uri getTempOutputUri() {
        Log.d(LOG_SCHEME, "getTempOutputUri");
        String filePath = getTempOutputFilePath();
        File imageFile = new File(filePath);

        try {
            // Creates the file if absent; a creation failure is only logged and the URI is still
            // built.
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
        } catch (Exception ex) {
            Log.e(LOG_SCHEME, "[ImageImportActivity|getTempOutputUri]==> create new file failed", ex);
        }
        // 内容提供者用自己的包名防止重复
        String _providerName = getPackageName() + "_importer_provider";
        Uri fileUri = FileProvider.getUriForFile(this, _providerName, imageFile);
        return fileUri;
    }

    /// 处理拍照
    protected void _requestCaptureImage(final int width, final int height)
    {
        try {
            m_outputImageWidth = width;
            m_outputImageHeight = height;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // From Android N a FileProvider content URI is needed, since file URIs passed to other
            // apps are rejected there; older versions get a plain file URI to the same temp path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = getTempOutputUri();
                grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            } else {
                Uri fileUri = Uri.fromFile(new File(getTempOutputFilePath()));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            }
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The camera writes into the temp file, and its result arrives in onActivityResult
            // under REQUEST_CODE_IMAGE_CAPTURE.
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
        } catch (Exception e) {
            // Any failure to start the camera reports failure with an empty path and closes the
            // activity.
            Log.e(LOG_SCHEME, "open camera failed!", e);
            notifyImageImportResult(false, "");
            Toast.makeText(this, "open camera failed!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /// 处理导入图片
    protected void _requestPickImage(final int width, final int height) {
        try {
            m_outputImageWidth = width;
            m_outputImageHeight = height;
            File file = new File(getTempOutputFilePath());
            // Removes a leftover image; copyUriToFile writes the new one once the pick returns.
            if (file.exists()) {
                file.delete();
            }
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // EXTRA_LOCAL_ONLY asks for images already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
        } catch (Exception e) {
            Log.e(LOG_SCHEME, "open albun failed", e);
            notifyImageImportResult(false, "");
            Toast.makeText(this, "open album failed!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The aspect ratio equals the output size, so 128 x 128 gives a 1:1 crop scaled to 128 px. If
     * no app handles this action, the catch shows a toast and reports failure.
     */
    protected void requestCropImage(Uri imageUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(imageUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", m_outputImageWidth);
            cropIntent.putExtra("aspectY", m_outputImageHeight);
            cropIntent.putExtra("outputX", m_outputImageWidth);
            cropIntent.putExtra("outputY", m_outputImageHeight);
            // return-data asks the crop app to put the bitmap in the result extras, which
            // onActivityResult tries first.
            cropIntent.putExtra("return-data", true);
            // Also asks the cropper to write into the same temp URI, the fallback source when no
            // bitmap comes back.
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // Lets the crop app read and write the content URI.
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(cropIntent, REQUEST_CODE_IMAGE_CROP);
        } catch (Exception e) {
            Log.e(LOG_SCHEME, "error: requestCropImage", e);
            Toast.makeText(this, "crop image not supported", Toast.LENGTH_SHORT).show();
            notifyImageImportResult(false, "");
        }
    }

    /// 存储位图到文件
    protected boolean saveBitmapToFile(Bitmap bitmap, String filePath) {
        // Replaces any existing file and writes the bitmap as JPEG at quality 100; any exception,
        // including one from a null bitmap, makes it return false.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception ex) {
            Log.e(LOG_SCHEME, String.format("saveBitmapToFile failed : %s", filePath), ex);
        }
        return false;
    }

    /// 从uri中载入bitmap
    protected Bitmap loadBitmapByUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            // Decodes the full image through the content resolver and also saves it to the temp
            // file; on failure the error is logged and null is returned.
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            saveBitmapToFile(bitmap, getTempOutputFilePath());
        } catch (Exception ex) {
            Log.e(LOG_SCHEME, "ERROR", ex);
        }
        return bitmap;
    }

    /// 复制文件
    protected void copyUriToFile(Uri uri, String filePath) {
        try {
            {
                File toFile = new File(filePath);
                if (toFile.exists()) {
                    toFile.delete();
                }
            }
            // Copies in 1 KB chunks until read returns -1; errors are only logged, so the temp
            // file may be missing or partial.
            InputStream inputStream = getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int byteread = 0;

            while ((byteread = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteread);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            Log.e(LOG_SCHEME, "ERROR", ex);
        }
    }

    /// 通知图片导入结果
    /**
     * 发送回调通知unity端获取到的图片的路径
     *
     * @param result 图片是否成功获取
     * @param imagePath 获取到的图片的路径
     */
    protected void notifyImageImportResult(boolean result, final String imagePath) {
        // 防止上传2次
        if (m_requestProcessed) {
            // Only the first report per instance gets through.
            return;
        }
        boolean needFinish = true;

        Log.i(LOG_SCHEME,null == UnityPlayer.currentActivity ? "current activity is null" : "current activity is not null");

        // 如果unity端存在，仍然发送到unity
        if (null != UnityPlayer.currentActivity) {
            try {
                UnityPlayer.UnitySendMessage(m_callbackGameObjectName, m_callbackFunctionName, imagePath);
            } catch (Exception e) {
                Log.e(LOG_SCHEME, "[ImageImportActivity|notifyImageImportResult]==> UnitPlayer.UnitSendMessage Error", e);
            }
        } else {
            // 和unity交互失败，尝试直接上传
            // 如果失败，立即结束
            if (result) {
                needFinish = false;
                // start http upload thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Form fields sent with the upload; the image itself goes as the
                            // binary part named icon.
                            HashMap<String, String> allStringParameters = new HashMap<String, String>();
                            allStringParameters.put("token", m_token);
                            allStringParameters.put("class", "Callback");
                            allStringParameters.put("method", "uploadIcon");
                            File file = new File(imagePath);
                            FileInputStream inputStream = new FileInputStream(file);
                            // The buffer is sized by available() and filled by a single read call.
                            byte[] buffer = new byte[inputStream.available()];
                            inputStream.read(buffer, 0, inputStream.available());
                            inputStream.close();
                            HashMap<String, byte[]> allBinaryParameters = new HashMap<String, byte[]>();
                            allBinaryParameters.put("icon", buffer);
                            doHttpPost(m_url, allStringParameters, allBinaryParameters);
                        } catch (Exception e) {
                            Log.d(LOG_SCHEME, "[ImageImportActivity|run]", e);
                        } finally {
                            finish();
                        }
                    }
                }).start();
            }
        }

        // needFinish is false only when the upload thread is left to finish the activity.
        if (needFinish) {
            finish();
        }
        m_requestProcessed = true;
    }

    /// 获取 activity 结果回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, for example the user backing out of the camera, reports
        // failure.
        if (Activity.RESULT_OK == resultCode) {
            try {
                if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
                    // 拍照后传入临时路径
                    Uri uri = getTempOutputUri();
                    Log.d(LOG_SCHEME, "REQUEST_CODE_IMAGE_CAPTURE RESULT_OK");
                    requestCropImage(uri);
                }
                if (requestCode == REQUEST_CODE_IMAGE_PICK) {
                    // The picked image is first copied into the temp file, so the cropper gets a
                    // URI from this app's own provider.
                    Uri uri = data.getData();
                    copyUriToFile(uri, getTempOutputFilePath());
                    Log.d(LOG_SCHEME, "REQUEST_CODE_PICK_PHOTO RESULT_OK");
                    // 导入后传入临时路径
                    requestCropImage(getTempOutputUri());
                }
                if (requestCode == REQUEST_CODE_IMAGE_CROP) {
                    Bitmap bitmap = null;
                    try {
                        // Tries the bitmap returned inline through return-data first; if it is
                        // missing, the image is reloaded from the temp URI the cropper was told to
                        // write.
                        bitmap = (Bitmap) data.getExtras().get("data");
                    } catch (Exception ex) {
                        Log.e(LOG_SCHEME, "[ImageImportActivity|onActivityResult]==> get bitmap failed", ex);
                    }

                    if (null == bitmap) {
                        try {
                            bitmap = loadBitmapByUri(getTempOutputUri());
                        } catch (Exception ex) {
                            Log.e(LOG_SCHEME, "[ImageImportActivity|onActivityResult]==> load bitmap failed", ex);
                        }
                    }

                    // 存储到临时文件
                    boolean saved = saveBitmapToFile(bitmap, getTempOutputFilePath());
                    // Success is reported only when the save above succeeded.
                    notifyImageImportResult(saved, saved ? getTempOutputFilePath() : "");
                }
            } catch (Exception e) {
                Log.e(LOG_SCHEME, "[ImageImportActivity|onActivityResult]", e);
                // 如果崩溃，仍然回调，让unity知道要做什么
                notifyImageImportResult(false, "");
            }
        } else {
            notifyImageImportResult(false, "");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the user cannot leave this screen with it; other keys
        // return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    /**
     * Http Post头像到后台
     *
     * @param remoteUrl 服务器地址
     * @param allStringParameters 字符串参数(key/value)
     * @param allBinaryParameters 二进制参数(key/value byte[])
     */
    protected void doHttpPost(String remoteUrl, HashMap<String, String> allStringParameters, HashMap<String, byte[]> allBinaryParameters) {
        // Writes a multipart/form-data body by hand: one text part per string entry, one
        // octet-stream part per binary entry, then the closing boundary; all errors are caught and
        // logged.
        try {
            String boundry = "boundary";
            URL url = new URL(remoteUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                //设置header
                urlConnection.setRequestProperty("accept", "*/*");
                urlConnection.setRequestProperty("connection", "Keep-Alive");
                //设置输入输出，因为默认新创建的connection没有读写权限
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // The boundary is the fixed word boundary, so each part starts with --boundary and
                // the body ends with --boundary--.
                urlConnection.addRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + boundry + "\"");

                OutputStream outputStream = urlConnection.getOutputStream();
                StringBuffer stringBuffer = new StringBuffer();
                for (Map.Entry<String, String> entry : allStringParameters.entrySet()) {
                    stringBuffer.append("--").append(boundry).append("\r\n");
                    stringBuffer.append("Content-Type: text/plain; charset=\"utf-8\"\r\n");
                    // An entry token=abc becomes --boundary, a text/plain header,
                    // Content-disposition with name="token", a blank line, then abc.
                    stringBuffer.append("Content-disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
                    stringBuffer.append(entry.getValue()).append("\r\n");
                }
                // 写入
                outputStream.write(stringBuffer.toString().getBytes());

                // 写入二进制数据
                for (Map.Entry<String, byte[]> entry : allBinaryParameters.entrySet()){
                    stringBuffer.delete(0, stringBuffer.length());
                    stringBuffer.append("--").append(boundry).append("\r\n");
                    stringBuffer.append("Content-Type: application/octet-stream\r\n");
                    stringBuffer.append("Content-disposition: form-data; name=\"").append(entry.getKey()).append("\"");
                    // Key icon gives filename icon.dat.
                    stringBuffer.append("; filename=\"").append(entry.getKey()).append(".dat\"").append("\r\n\r\n");
                    outputStream.write(stringBuffer.toString().getBytes());

                    // 上传二进制数据
                    outputStream.write(entry.getValue());

                    // 上传完毕后换行
                    outputStream.write("\r\n".getBytes());
                }

                // 写入结束标记
                stringBuffer.delete(0, stringBuffer.length());
                stringBuffer.append("--").append(boundry).append("--\r\n");
                outputStream.write(stringBuffer.toString().getBytes());
                outputStream.flush();
                outputStream.close();
                // Reading the response message completes the request; only the status text is
                // logged.
                String code = urlConnection.getResponseMessage();
                Log.d(LOG_SCHEME, "response code: " + code);
            } catch (Exception e) {
                Log.d(LOG_SCHEME, "[ImageImportActivity|doHttpPost|1]", e);
            } finally {
                // Runs even if writing the body fails.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            Log.d(LOG_SCHEME, "[ImageImportActivity|doHttpPost|2]", e);
        }
    }
}
