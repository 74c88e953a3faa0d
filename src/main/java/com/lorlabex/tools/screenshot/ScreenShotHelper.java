/*
 * Starts screenshot listening for the current activity through one lazily created shared helper,
 * but only once storage permission is held. registerScreenShotListener returns at once when there
 * is no current activity. Otherwise it checks the permission, then on the UI thread builds a
 * ScreenShotManager, attaches the caller's listener, starts it, and registers a lifecycle callback
 * that restarts listening on resume and stops it on stop. Without the permission nothing is set
 * up. A throwable raised directly inside the try block is printed rather than passed to the
 * caller.
 */
package com.lorlabex.tools.screenshot;

import android.app.Activity;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.premission.PermissionType;
import com.lorlabex.tools.premission.PermissionUtil;

public class ScreenShotHelper {
    public static int READ_STORAGE_CODE = 10009;
    private static ScreenShotHelper screenShot;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static ScreenShotHelper getInstance() {
        if (screenShot == null) {
            screenShot = new ScreenShotHelper();
        }
        return screenShot;
    }

    /**
     * The lifecycle callback reads this field, and it stays null until the UI-thread runnable has
     * run, which is why the callbacks check for null.
     */
    ScreenShotManager manager = null;

    public void registerScreenShotListener(final ScreenShotManager.OnScreenShotListener screenShotListenManager) {
        Activity activity = KGTools.getActivity();
        if (activity == null) return;

        try {
            if (PermissionUtil.hasPermissions(PermissionType.PERMISSION_STORAGE)) {
                ThreadUtil.runOnUI(() -> {
                    manager = ScreenShotManager.newInstance(KGTools.getActivity());
                    manager.setListener(screenShotListenManager);
                    manager.startListen();
                    // Each successful registration adds another callback, and each callback drives
                    // whatever manager the field holds at that moment.
                    KGActivityLifecycle.instance().registerLifecycle(new KGActivityLifecycle.LifecycleCallback() {
                        @Override
                        public void onResumed(Activity curr) {
                            if (manager != null) {
                                manager.startListen();
                            }
                        }

                        @Override
                        public void onStopped(Activity curr) {
                            if (manager != null) {
                                manager.stopListen();
                            }
                        }
                    });
                });

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public static boolean checkSelfPermission(Context ctx, String permission) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so any other result, such as denied,
        // yields false.
        return ContextCompat.checkSelfPermission(ctx.getApplicationContext(), permission) == 0;
    }


}
