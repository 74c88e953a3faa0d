/*
 * Lets a caller get a cropped image from the gallery or the camera, then reports the saved file
 * path, or an empty string, through UnityBridge and finishes. onCreate reads the source type and
 * output size from the launching intent and checks permissions. When a permission is missing it
 * shows a dialog and waits for onRequestPermissionsResult; otherwise startWork opens the picker or
 * camera at once. Each external result comes back through onActivityResult, which passes a pick or
 * capture on to a crop request and then saves the cropped image. All stages share one temp.jpg
 * path, and notifyUnityResult is the single exit that reports and finishes.
 */
package com.lorlabex.tools.image_picker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.R;
import com.lorlabex.tools.premission.PermissionUtil;
import com.lorlabex.tools.unity.UnityBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageImportActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Not final: onCreate replaces both arrays with what PermissionUtil.compatiblePermissions
     * returns, so each later instance starts from the arrays a previous onCreate already replaced.
     */
    private static String[] ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
    private static String[] ALL_PERMISSIONS_FOR_PICK_IMAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    private static final int REQUEST_PERMISSION_CODE = 1;

    /**
     * Values of the "image_from_type" extra; a missing extra reads as 0 and so means picking from
     * the gallery.
     */
    private static final int PICK_IMAGE     = 0;
    private static final int CAPTURE_IMAGE  = 1;

    /**
     * Request codes that onActivityResult uses to tell the stages apart; REQUEST_PERMISSION_CODE
     * is used only with the permission request.
     */
    private final int REQUEST_CODE_IMAGE_CAPTURE    = 2000;
    private final int REQUEST_CODE_IMAGE_PICK       = 2001;
    private final int REQUEST_CODE_IMAGE_CROP       = 2002;

    private static final String TMP_DIR = "image_import";

    private int mImageFromType;
    /**
     * Set once a result has been sent, so notifyUnityResult reports at most once even when it is
     * called again.
     */
    private boolean mRequestProcessed   = false;
    /**
     * True once startWork has run; onSaveInstanceState stores it so that a recreated activity
     * knows an external picker, camera or crop screen is already under way.
     */
    private boolean mWorkStarted        = false;

    /**
     * Requested crop size in pixels, also used as the crop aspect ratio; both default to 128.
     */
    private int mOutputWidth;
    private int mOutputHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ALL_PERMISSIONS_FOR_CAPTURE_IMAGE   = PermissionUtil.compatiblePermissions(ALL_PERMISSIONS_FOR_CAPTURE_IMAGE);
        ALL_PERMISSIONS_FOR_PICK_IMAGE      = PermissionUtil.compatiblePermissions(ALL_PERMISSIONS_FOR_PICK_IMAGE);

        Intent intent = getIntent();
        mImageFromType  = intent.getIntExtra("image_from_type", 0);
        mOutputWidth    = intent.getIntExtra("output_width", 128);
        mOutputHeight   = intent.getIntExtra("output_height", 128);

        // A true saved flag means work had already started before the state was saved, so the
        // pending result arrives in onActivityResult and no new request is made. Otherwise work
        // starts here only if every permission is already granted; if not, it starts later from
        // onRequestPermissionsResult.
        if (savedInstanceState != null && savedInstanceState.getBoolean("low_memory_killed")) {
            KGLog.w("[sdk-log]", "[ImageImportActivity|onCreate]==> recreate after low memory killed");
            mWorkStarted = true;
        } else {
            KGLog.d("[sdk-log]", "[ImageImportActivity|onCreate]==> create ImageImportActivity");
            mRequestProcessed = false;

            boolean hasPermissions  = requestPermissions();
            if (hasPermissions) {
                startWork();
            }
        }

        // Full-screen layout with a centred hint, visible behind the external activities while the
        // import runs.
        RelativeLayout root = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp_root     = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView        tv_hint         = new TextView(ImageImportActivity.this);
        tv_hint.setText("Uploading...");
        tv_hint.setTextSize(10);
        tv_hint.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp_tv_hint  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_tv_hint.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(tv_hint, lp_tv_hint);
        setContentView(root, lp_root);
    }

    /*
     * 检查权限
     * */
    public boolean requestPermissions() {
        KGLog.d("[sdk-log]", "[ImageImportActivity|requestPermissions]==> requestPermissions");
        String[] allPermissions;

        // Any type other than 0 or 1 falls back to the camera permission set; startWork then
        // simply finishes for such a type.
        if (mImageFromType == PICK_IMAGE) {
            allPermissions = ALL_PERMISSIONS_FOR_PICK_IMAGE;
        } else if (mImageFromType == CAPTURE_IMAGE) {
            allPermissions = ALL_PERMISSIONS_FOR_CAPTURE_IMAGE;
        } else {
            allPermissions = ALL_PERMISSIONS_FOR_CAPTURE_IMAGE;
        }

        boolean needRequestPermission   = false;
        // One missing permission is enough to ask for the whole set again.
        for(String permission : allPermissions) {
            if(ActivityCompat.checkSelfPermission(ImageImportActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission  = true;
                break;
            }
        }

        final String[] allNeedPermissions = allPermissions;
        // The dialog cannot be dismissed, so the user must confirm before the system prompt
        // appears; returning false tells onCreate not to start work yet.
        if (needRequestPermission) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.sdk_tools__image_import_permission_desc).setPositiveButton(R.string.sdk_tools__confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(ImageImportActivity.this, allNeedPermissions, REQUEST_PERMISSION_CODE);
                }
            }).setCancelable(false).create().show();
            KGLog.i("[sdk-log]", "[ImageImportActivity|requestPermissions]==> requestPermissions return false");
            return false;
        }

        KGLog.i("[sdk-log]", "[ImageImportActivity|requestPermissions]==> requestPermissions return true");
        return true;
    }

    private void startWork() {
        KGLog.i("[sdk-log]", "[ImageImportActivity|startWork]");
        // Set before launching, so a state save during the external activity records that work is
        // under way.
        mWorkStarted = true;
        switch (mImageFromType) {
            case PICK_IMAGE:
                requestPickImage();
                break;
            case CAPTURE_IMAGE:
                requestCaptureImage();
                break;
            default:
                finish();
                KGLog.w("[sdk-log]", "[ImageImportActivity|startWork]==> not found this type, finish current activity");
                break;
        }
    }

    /**
     * Photo from Gallery
     */
    private void requestPickImage() {
        // The temp file is prepared before the picker opens; copyUriToFile later fills it with the
        // chosen image.
        File outputFile = new File(getTempOutputFilePath());
        FileUtil.createFile(outputFile);

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
    }

    /**
     * Photo from Camera
     */
    private void requestCaptureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File outputImage = new File(getTempOutputFilePath());
        // The camera writes the photo straight into the temp file through this URI, and
        // onActivityResult builds the same URI again from the same path to crop it.
        Uri imageUri = FileUtil.getUriForFile(this, outputImage);

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // From API 24 the app's own package is first granted write access to the URI; both
        // branches pass the URI as EXTRA_OUTPUT.
        if (Build.VERSION.SDK_INT >= 24) {
            grantUriPermission(getPackageName(), imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }

        startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
    }

    /**
     * Crop Image
     */
    private void requestCropImage(Uri imageUri) {
        try{
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("crop", "true");
            // The aspect ratio equals the output size, so the default 128 by 128 gives a square
            // 1:1 crop scaled to 128 pixels on each side.
            intent.putExtra("aspectX", mOutputWidth);
            intent.putExtra("aspectY", mOutputHeight);
            intent.putExtra("outputX", mOutputWidth);
            intent.putExtra("outputY", mOutputHeight);
            // The crop result is requested both as a bitmap in the returned extras under "data"
            // and as a write over the same URI, which onActivityResult reads back if the bitmap is
            // missing.
            intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CROP);
        } catch (ActivityNotFoundException e) {
            KGLog.w("[sdk-log]", "[ImageImportActivity|requestCropImage]==> crop image failed", e);
            String errorMessage = "crop image not supported";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
            notifyUnityResult("");
        }
    }

    /**
     * Every stage uses the single path temp.jpg in the image_import cache directory, so each stage
     * overwrites the image left by the stage before it.
     */
    private String getTempOutputFilePath() {
        File fileDir = FileUtil.getFilesCacheDir(this, TMP_DIR);
        String outputFilePath = fileDir + "/temp.jpg";
        KGLog.d("[sdk-log]", "[ImageImportActivity|getTempOutputFilePath]==> " + outputFilePath);
        return outputFilePath;
    }

    private void copyUriToFile(Uri src, String target) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            File toFile = new File(target);
            // The old file is removed first; a failure is only logged, and the caller still goes
            // on to request a crop of whatever the path then holds.
            if (toFile.exists()) {
                toFile.delete();
            }
            inputStream = getContentResolver().openInputStream(src);
            outputStream = new FileOutputStream(target);
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } catch (Exception ex) {
            KGLog.w("[sdk-log]", "[ImageImportActivity|copyUriToFile]==> copy failed", ex);
        } finally {
            KGTools.closeIO(inputStream, outputStream);
        }
    }

    private boolean saveBitmapToFile(Bitmap bitmap, String path) {
        try {
            File fileImage = new File(path);
            // Replaces any existing file; a null bitmap or a write error throws, is caught here
            // and yields false.
            if (fileImage.exists()) {
                fileImage.delete();
            }
            fileImage.createNewFile();
            FileOutputStream out = new FileOutputStream(path);
            // Written as JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            KGTools.closeIO(out);
            return true;
        } catch (Exception ex) {
            KGLog.w("[sdk-log]", "[ImageImportActivity|saveBitmapToFile]==> saveBitmapToFile failed: " + path, ex);
            return false;
        }
    }

    /**
     * Decodes the image at the URI and also writes it to the temp path; returns null when decoding
     * fails, since the exception is only logged.
     */
    protected Bitmap loadBitmapByUri(Uri fileUri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
            saveBitmapToFile(bitmap, getTempOutputFilePath());
        } catch (Exception ex) {
            KGLog.w("[sdk-log]", "[ImageImportActivity|loadBitmapByUri]==> ERROR", ex);
        }
        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag starts true and any denied entry clears it; an empty permissions array
        // therefore leaves it true and starts the work.
        boolean allPermissionGranted  = true;
        for(int i = 0; i < permissions.length; i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                KGLog.i_F("[sdk-log]", "[ImageImportActivity|onRequestPermissionsResult]==> {0} is not granted", permissions[i]);
                allPermissionGranted = false;
            } else {
                KGLog.i_F("[sdk-log]", "[ImageImportActivity|onRequestPermissionsResult]==> {0} is granted", permissions[i]);
            }
        }
        if (allPermissionGranted) {
            startWork();
        } else {
            // Any denial ends the import with a toast and an empty path.
            Toast toast = Toast.makeText(ImageImportActivity.this, getText(R.string.sdk_tools__image_import_permission_failed), Toast.LENGTH_LONG);
            toast.show();
            notifyUnityResult("");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Whatever the key name suggests, the stored value is mWorkStarted, which onCreate reads
        // back to skip a second request.
        outState.putBoolean("low_memory_killed", mWorkStarted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result with an unrecognised request code does nothing; any other result code, such
        // as a cancelled picker, camera or crop screen, reports an empty path.
        if (resultCode == RESULT_OK) {
            String tempOutputFilePath = getTempOutputFilePath();
            if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
                Uri srcImageUri =FileUtil.getUriForFile(this, new File(tempOutputFilePath));
                KGLog.d("[sdk-log]", "[ImageImportActivity|onActivityResult]==> REQUEST_CODE_IMAGE_CAPTURE RESULT_OK");
                requestCropImage(srcImageUri);

            } else if(requestCode == REQUEST_CODE_IMAGE_PICK) {
                // The picked content URI is copied into the temp file, so the crop works on the
                // URI FileUtil builds for that file.
                Uri uri = data.getData();
                copyUriToFile(uri, tempOutputFilePath);
                KGLog.d("[sdk-log]", "[ImageImportActivity|onActivityResult]==> REQUEST_CODE_PICK_PHOTO RESULT_OK");
                requestCropImage(FileUtil.getUriForFile(this, new File(tempOutputFilePath)));

            } else if (requestCode == REQUEST_CODE_IMAGE_CROP) {
                Bitmap bitmap = null;

                try {
                    // getExtras can return null; the resulting exception is caught and leaves
                    // bitmap null, which sends the code to the file fallback.
                    Bundle extras = data.getExtras();
                    bitmap = (Bitmap) extras.get("data");
                } catch (Exception ex) {
                    KGLog.w("[sdk-log]", "[ImageImportActivity|onActivityResult]==> get bitmap failed", ex);
                }

                // fall back to the cropped file when no bitmap was returned
                if (bitmap == null) {
                    try {
                        // loadBitmapByUri already writes the decoded image to the temp path, and
                        // the save below writes it once more.
                        bitmap = loadBitmapByUri(FileUtil.getUriForFile(this, new File(tempOutputFilePath)));
                    } catch (Exception ex2) {
                        KGLog.w("[sdk-log]", "[ImageImportActivity|onActivityResult]==> load bitmap failed", ex2);
                    }
                }

                // The path is reported only when the bitmap was saved.
                boolean saved = saveBitmapToFile(bitmap, tempOutputFilePath);
                notifyUnityResult(saved ? tempOutputFilePath : "");
            }
        } else {
            notifyUnityResult("");
        }
    }

    /**
     * Single exit for every outcome: null becomes an empty path, Unity is notified only on the
     * first call, and the activity finishes on every call. For example, after a crop failure has
     * sent an empty path, any later call still finishes but sends nothing.
     */
    private void notifyUnityResult(String path) {
        if (path == null) {
            path = "";
        }
        if (!mRequestProcessed) {
            UnityBridge.notifyUnity(path);
        }
        this.finish();
        mRequestProcessed   = true;
    }
}
