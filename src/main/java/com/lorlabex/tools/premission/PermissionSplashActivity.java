/*
 * Carries one permission request through to its report. onCreate reads the param and asks;
 * onRequestPermissionsResult stores the results and may offer the settings screen;
 * onActivityResult checks again after that screen; every path ends in callbackAndFinish. The
 * PermissionParam read from the intent is the one state these steps share, and it holds the
 * results when the callback is made.
 */
package com.lorlabex.tools.premission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorlabex.tools.KGLog;

/**
 * Transparent screen that PermissionUtil.requestPermissions starts with the Serializable extra
 * "permissionParam". It asks for the param's Android permissions (after the content hint when the
 * system advises a rationale), offers the app settings with the forbid hint when a permission stays
 * denied for good, writes the results into the param, reports them through
 * PermissionUtil.callbackPermissions and finishes.
 */
public class PermissionSplashActivity extends Activity {

    private static final int REQUEST_PERMISSION_CODE = 1006;
    private static final int REQUEST_SETTINGS_CODE = 1007;

    private PermissionParam permissionParam;
    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionParam = (PermissionParam) getIntent().getSerializableExtra("permissionParam");
        // A param built from types, or from JSON without "alert", has no hints: use the defaults.
        if (permissionParam.getContentHint() == null) {
            permissionParam.setDefaultHint(this);
        }
        permissions = permissionParam.getAndroidPermissions();
        KGLog.d("[sdk-log-tools]", "[PermissionSplashActivity|onCreate]==> " + permissionParam);

        boolean showRationale = false;
        // An OR over all permissions: one with an advised rationale is enough to show the hint
        // first.
        for (String permission : permissions) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }

        // An empty or missing hint skips the dialog and asks at once.
        if (showRationale && !TextUtils.isEmpty(permissionParam.getContentHint())) {
            // The dialog cannot be cancelled, so its only exit is OK, which goes on to the system
            // request.
            new AlertDialog.Builder(this)
                    .setMessage(permissionParam.getContentHint())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions())
                    .setCancelable(false)
                    .show();
        } else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        // The system answers in onRequestPermissionsResult, which does not check the request code.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Inside this method, permissions and grantResults are the arrays the system returned; the
        // parameter hides the field of the same name.
        permissionParam.setGrantResult(permissions, grantResults);

        // Denied without a rationale to show: the system will not ask again, only the settings can
        // grant it now.
        boolean forbidden = false;
        for (int i = 0; i < permissions.length; i++) {
            // A result other than 0 is a denial, since PERMISSION_GRANTED is 0. A permission
            // denied with "don't ask again" gives -1 and no rationale, so it counts as forbidden;
            // a plain first denial leaves a rationale to show and does not.
            if (grantResults[i] != 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                forbidden = true;
            }
        }

        if (forbidden && !TextUtils.isEmpty(permissionParam.getForbidHint())) {
            new AlertDialog.Builder(this)
                    .setMessage(permissionParam.getForbidHint())
                    .setPositiveButton(permissionParam.getGoHint(), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, REQUEST_SETTINGS_CODE);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> callbackAndFinish())
                    .setCancelable(false)
                    .show();
        } else {
            callbackAndFinish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the current state is read directly with checkSelfPermission.
        if (requestCode == REQUEST_SETTINGS_CODE) {
            // Back from the settings: read the permissions again.
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                grantResults[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            }
            permissionParam.setGrantResult(permissions, grantResults);
            callbackAndFinish();
        }
    }

    private void callbackAndFinish() {
        // Every exit of the flow ends here: the report first, then finish().
        PermissionUtil.callbackPermissions(permissionParam.getPermissionParamType());
        finish();
    }
}
