/*
 * A Unity player activity that passes its lifecycle callbacks to the KGSDK singleton and
 * KGActivityLifecycle. Activity results go to both, and permission results go to KGPermissions.
 * Entry callbacks register this activity with KGTools. It also lets KGWindowManager swallow the
 * back key, and it routes Unity's command line through GraphicsApiCompatibility.
 */
package com.lorlabex.ss;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayerActivity;

public class KGLifecycleUnityPlayerActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    protected void onCreate(Bundle bundle) {
        // The current activity and KGSDK are set up before super.onCreate, so code that runs while
        // the Unity player starts can already reach this activity through KGTools.
        KGTools.setCurrentActivity(this);
        KGSDK.getInstance().onCreate(this);
        super.onCreate(bundle);
        KGActivityLifecycle.instance().onCreated(this, bundle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KGSDK.getInstance().onNewIntent(intent);
    }


    @Override
    protected void onRestart(){
        super.onRestart();
        KGActivityLifecycle.instance().onRestarted(this);
        KGSDK.getInstance().onRestart(this);
    }

    @Override
    protected void onStart() {
        // This is set again on every start, so KGTools refers to this activity whenever it returns
        // to the foreground.
        KGTools.setCurrentActivity(this);
        super.onStart();
        KGActivityLifecycle.instance().onStarted(this);
        KGSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KGActivityLifecycle.instance().onResumed(this);
        KGSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KGActivityLifecycle.instance().onPaused(this);
        KGSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KGActivityLifecycle.instance().onStopped(this);
        KGSDK.getInstance().onStop(this);
    }


    @Override
    protected void onDestroy() {
        // The helpers are notified before super.onDestroy, while the activity has not yet been
        // torn down.
        KGSDK.getInstance().onDestroy(this);
        KGActivityLifecycle.instance().onDestroyed(this);
        super.onDestroy();
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // The no-backup files directory is passed along with the arguments that Unity would
        // otherwise use.
        return GraphicsApiCompatibility.startupArguments(getNoBackupFilesDir(), super.updateUnityCommandLineArguments(cmdLine));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back press as handled, so Unity does not see it while
        // KGWindowManager asks for back presses to be consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK && KGWindowManager.isConsumeBackPressed()){
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KGActivityLifecycle.instance().onActivityResult(this, requestCode, resultCode, data);
        KGSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        KGPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
