/*
 * Lists the lifecycle, result, intent, back-press, configuration and permission events a
 * registered helper can receive; implementations must supply every method, even those they ignore,
 * since none has a default.
 */
package com.lorlabex.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity events that KGSDK forwards to the social helpers registered with
 * setActivityCallback.
 */
public interface IActivityCallback {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onCreate();

    void onStart();

    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    void onStop();

    void onDestroy();

    void onRestart();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
