/*
 * Declares one callback type that gathers a page's lifecycle events (creation, new intents, the
 * start/resume/pause/stop/destroy stages, configuration changes, activity results and permission
 * results) so one listener can receive them all. It also provides an implementation whose methods
 * all have empty bodies. The final outer class holds no state; it only groups the interface and
 * its default.
 */
package com.milavia.sdk.base.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * 页面生命周期
 */
public final class FunLifecycle {

    /**
     * 生命周期 回调聚合接口
     */
    public interface ILifecycleCallback {

        void onCreated(Bundle savedInstanceState);

        void onNewIntent(Intent intent);

        void onStarted();

        void onRestarted();

        void onResumed();

        void onPaused();

        void onStopped();

        void onDestroyed();

        void onConfigurationChanged(Configuration newConfig);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onRequestPermissionResult(int requestCode,
                                       String[] permissions,
                                       int[] grantResults);

    }

    /**
     * 生命周期回调聚合接口的默认实现
     */
    public static class LifecycleCallback implements ILifecycleCallback {

        /**
         * Every method here has an empty body, so a subclass overrides only the callbacks it cares
         * about and the rest do nothing.
         */
        @Override
        public void onCreated(Bundle savedInstanceState) {
        }

        @Override
        public void onNewIntent(Intent intent) {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onRestarted() {
        }

        @Override
        public void onResumed() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onDestroyed() {
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        }

    }

}
