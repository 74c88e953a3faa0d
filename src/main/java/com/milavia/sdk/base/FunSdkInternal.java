/*
 * Keeps one shared record of the app context, the current activity, a foreground flag and a BI
 * interface, and fans activity lifecycle events out to callbacks registered by owner object.
 * Registration and removal go through ThreadUtil.runOnUI. Each on* method takes a snapshot of the
 * callbacks and calls the matching method on every non-null one. onCreated records the activity,
 * and onResumed and onPaused flip the foreground flag before they dispatch.
 */
package com.milavia.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.milavia.sdk.base.interfaces.BIInterface;
import com.milavia.sdk.base.lifecycle.FunLifecycle;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

final class FunSdkInternal {

    /**
     * The single instance used by the package; all the state below lives on it.
     */
    final static FunSdkInternal sdk = new FunSdkInternal();

    /**
     * Starts true, so it reports foreground before any pause has been seen; only onResumed and
     * onPaused change it.
     */
    private boolean isAppInForeground = true;

    private Context mAppContext;
    private Activity mActivity;

    private BIInterface mBiInterface;

    /**
     * Keyed by the hook object, so registering again with the same hook replaces that hook's
     * earlier callback instead of adding a second one.
     */
    private final HashMap<Object, FunLifecycle.ILifecycleCallback> mLifecycleCallbacks = new HashMap<>();

    void setAppContext(Context context) {
        mAppContext = context;
    }

    Context getAppContext() {
        // Falls back to the activity's application context when none was set, and caches it so
        // later calls keep returning it after the activity changes; returns null when neither is
        // set.
        if (mAppContext == null && mActivity != null) mAppContext = mActivity.getApplicationContext();
        return mAppContext;
    }

    /**
     * Returns a boxed Boolean from the primitive field through autoboxing.
     */
    Boolean isAppInForeground() {
        return isAppInForeground;
    }

    void setActivity(Activity activity) {
        mActivity = activity;
    }

    Activity getActivity() {
        return mActivity;
    }

    void registerLifecycleCallback(Object hook, FunLifecycle.ILifecycleCallback callback) {
        // The put happens inside the runnable given to runOnUI, so a dispatch that runs before
        // that runnable executes will not see this callback.
        ThreadUtil.runOnUI(() -> mLifecycleCallbacks.put(hook, callback));
    }

    void unregisterLifecycleCallback(Object hook) {
        ThreadUtil.runOnUI(() -> mLifecycleCallbacks.remove(hook));
    }

    void onCreated(Activity activity, Bundle bundle) {
        // Stored before dispatch so callbacks that read getActivity during onCreated see the new
        // activity.
        mActivity = activity;

        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        // The loop walks a snapshot, so callbacks that register or unregister here only affect
        // later dispatches; an exception from one callback skips the rest and reaches the caller.
        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onCreated(bundle);
        }
    }

    void onNewIntent(Intent intent) {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onNewIntent(intent);
        }
    }

    void onStarted() {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onStarted();
        }
    }

    void onRestarted() {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onRestarted();
        }
    }

    void onResumed() {
        // Set before the callbacks run so any of them querying isAppInForeground already sees
        // true.
        isAppInForeground = true;
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onResumed();
        }
    }

    void onPaused() {
        // Cleared before dispatch, mirroring onResumed, so callbacks see the app as in the
        // background.
        isAppInForeground = false;
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onPaused();
        }
    }

    void onStopped() {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onStopped();
        }
    }

    void onDestroyed() {
        // The only dispatch that swallows Throwable: a callback that throws still ends the loop
        // early, so later callbacks miss onDestroyed, but nothing reaches the caller.
        try {
            Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
            if (callbacks == null) return;

            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback == null) continue;
                callback.onDestroyed();
            }
        } catch (Throwable ignore) {
        }
    }

    void onConfigurationChanged(Configuration newConfig) {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onConfigurationChanged(newConfig);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks == null) return;

        for (FunLifecycle.ILifecycleCallback callback : callbacks) {
            if (callback == null) continue;
            callback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns a copy of the map's values, so a callback may register or unregister while a loop
     * iterates it. HashMap order is unspecified, so callbacks do not run in registration order.
     * Returns null when empty; callers check for it.
     */
    private Collection<FunLifecycle.ILifecycleCallback> collectLifecycleCallbacks() {
        if (mLifecycleCallbacks.size() > 0) {
            return new ArrayList<>(mLifecycleCallbacks.values());
        }
        return null;
    }

    /**
     * Stored as given and returned unchanged by getBiInterface; stays null until set.
     */
    public void setBiInterface(BIInterface mBiInterface) {
        this.mBiInterface = mBiInterface;
    }

    public BIInterface getBiInterface() {
        return mBiInterface;
    }
}
