/*
 * Fans Android activity lifecycle events and activity results out to a keyed set of callbacks held
 * by one lazily created shared instance, and keeps a coarse foreground flag. Whatever receives the
 * platform events calls the on* methods. Each of them snapshots the registered callbacks under the
 * map's lock and then invokes them outside it. Callbacks are added or replaced by key and removed
 * by that same key, so registration, removal and dispatch may happen on different threads or from
 * inside a callback.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 生命周期中间层Manager，支持多层级<br>
 * ActivityLifecycleCallbacks --> KGActivityLifecycle --> ?? Manager
 */
public class KGActivityLifecycle {
    /**
     * Set true by the created, started, restarted and resumed events and false by paused, stopped
     * and destroyed, so it reflects only the latest event from any activity: when activity A
     * pauses and B resumes, it goes false and then true again.
     */
    public static boolean isAppInForeground;

    private KGActivityLifecycle() {
    }

    private static KGActivityLifecycle INSTANCE;

    /**
     * Keys identify registrations: putting an existing key replaces its callback. The value may be
     * null, and dispatch skips null values.
     */
    private final ArrayMap<Object, ILifecycleCallback> mLifecycleCallbacks = new ArrayMap<>();

    /**
     * Double-checked locking creates the instance once; later calls return it without taking the
     * lock.
     */
    public static KGActivityLifecycle instance() {
        if (INSTANCE == null) {
            synchronized (KGActivityLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new KGActivityLifecycle();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Uses the callback as its own key, so passing the same callback to unregisterLifecycle
     * removes it, and registering it twice keeps one entry.
     */
    public void registerLifecycle(final ILifecycleCallback lifecycleCallback) {
        synchronized (mLifecycleCallbacks) {
            mLifecycleCallbacks.put(lifecycleCallback, lifecycleCallback);
        }
    }

    /**
     * Lets a caller register under a different object and later remove the registration with that
     * object; a second callback under the same key replaces the first.
     */
    public void registerLifecycle(Object key, final ILifecycleCallback lifecycleCallback) {
        synchronized (mLifecycleCallbacks) {
            mLifecycleCallbacks.put(key, lifecycleCallback);
        }
    }

    public void unregisterLifecycle(Object key) {
        synchronized (mLifecycleCallbacks) {
            mLifecycleCallbacks.remove(key);
        }
    }

    public void onCreated(Activity activity, Bundle savedInstanceState) {
        isAppInForeground = true;

        // Dispatch iterates over a copy, so a callback that registers or unregisters during the
        // loop affects only later events; null means nothing is registered.
        Collection<ILifecycleCallback> list = collectLifecycleCallbacks();
        if(list != null) {
            for (ILifecycleCallback callback : list) {
                if (callback == null) continue;
                callback.onCreated(activity, savedInstanceState);
            }
        }
    }

    public void onStarted(Activity activity) {
        isAppInForeground = true;

        Collection<ILifecycleCallback> list = collectLifecycleCallbacks();
        if(list != null) {
            for (ILifecycleCallback callback : list) {
                if (callback == null) continue;
                callback.onStarted(activity);
            }
        }
    }

    public void onRestarted(Activity activity) {
        isAppInForeground = true;

        Collection<ILifecycleCallback> list = collectLifecycleCallbacks();
        if(list != null) {
            for (ILifecycleCallback callback : list) {
                if (callback == null) continue;
                callback.onRestarted(activity);
            }
        }
    }

    public void onResumed(Activity activity) {
        isAppInForeground = true;

        Collection<ILifecycleCallback> list = collectLifecycleCallbacks();
        if(list != null) {
            for (ILifecycleCallback callback : list) {
                if (callback == null) continue;
                callback.onResumed(activity);
            }
        }
    }

    public void onPaused(Activity activity) {
        isAppInForeground = false;

        Collection<ILifecycleCallback> list = collectLifecycleCallbacks();
        if(list != null) {
            for (ILifecycleCallback callback : list) {
                if (callback == null) continue;
                callback.onPaused(activity);
            }
        }
    }

    public void onStopped(Activity activity) {
        isAppInForeground = false;

        Collection<ILifecycleCallback> list = collectLifecycleCallbacks();
        if(list != null) {
            for (ILifecycleCallback callback : list) {
                if (callback == null) continue;
                callback.onStopped(activity);
            }
        }
    }

    public void onDestroyed(Activity activity) {
        isAppInForeground = false;

        Collection<ILifecycleCallback> list = collectLifecycleCallbacks();
        if(list != null) {
            for (ILifecycleCallback callback : list) {
                if (callback == null) continue;
                callback.onDestroyed(activity);
            }
        }
    }

    /**
     * Forwards the codes and intent unchanged and, unlike the other events, leaves
     * isAppInForeground as it is.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Collection<ILifecycleCallback> list = collectLifecycleCallbacks();
        if(list != null) {
            for (ILifecycleCallback callback : list) {
                if (callback == null) continue;
                callback.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Copies the values while holding the same lock the register methods use. Returns null rather
     * than an empty list when the map is empty, which is why every caller checks for null.
     */
    private Collection<ILifecycleCallback> collectLifecycleCallbacks() {
        Collection<ILifecycleCallback> list = null;
        synchronized (mLifecycleCallbacks) {
            if (mLifecycleCallbacks.size() > 0) {
                list = new ArrayList<>(mLifecycleCallbacks.values());
            }
        }
        return list;
    }


    public interface ILifecycleCallback {
        void onCreated(Activity activity, Bundle savedInstanceState);

        void onStarted(Activity activity);

        void onRestarted(Activity activity);

        void onResumed(Activity activity);

        void onPaused(Activity activity);

        void onStopped(Activity activity);

        void onDestroyed(Activity activity);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }


    /**
     * Empty implementation of every event, so a subclass overrides only the events it needs.
     */
    public static class LifecycleCallback implements ILifecycleCallback {
        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onStarted(Activity activity) {

        }

        @Override
        public void onRestarted(Activity activity) {

        }

        @Override
        public void onResumed(Activity activity) {

        }

        @Override
        public void onPaused(Activity activity) {

        }

        @Override
        public void onStopped(Activity activity) {

        }

        @Override
        public void onDestroyed(Activity activity) {

        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        }
    }
}
