// Stand-in for Unity's UnityPlayerActivity (the engine is not rebuilt here): it shows a UnityPlayer
// view, keeps currentActivity, starts the player with the command line that the subclass hook
// returns, and makes a new intent the activity's own, as Unity's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    /** Lets a subclass change the command line that the player starts with. */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        mUnityPlayer = new UnityPlayer(this, cmdLine);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // Unity's activity also calls the player's resume here (and pause in onPause); this stub's
        // player has neither.
        super.onResume();
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
