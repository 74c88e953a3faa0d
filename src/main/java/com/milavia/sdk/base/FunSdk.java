/*
 * Every method forwards to the single FunSdkInternal.sdk instance, so the app context, the
 * activity, the BI receiver and lifecycle events are all held in one shared place. The host sets
 * the context and activity before anything reads them, and calls the on* methods from its
 * activity's matching callbacks. Each getter returns whatever was last set. Logging is the one
 * exception: it goes straight to FunLog and never touches the shared instance.
 */
package com.milavia.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.milavia.sdk.base.interfaces.BIInterface;
import com.milavia.sdk.base.log.FunLog;

/**
 * The public static face of the Fun base: state and lifecycle dispatch live in FunSdkInternal.
 */
public final class FunSdk {

    /**
     * Private, so the class is used only through its static methods.
     */
    private FunSdk() {
    }

    /**
     * Nothing here checks the argument; it is passed through as given, null included.
     */
    public static void setAppContext(Context context) {
        FunSdkInternal.sdk.setAppContext(context);
    }

    public static Context getAppContext() {
        return FunSdkInternal.sdk.getAppContext();
    }

    public static void setActivity(Activity activity) {
        FunSdkInternal.sdk.setActivity(activity);
    }

    public static Activity getActivity() {
        return FunSdkInternal.sdk.getActivity();
    }

    /**
     * KGSDK finds this by reflection as setLogEnable(boolean), so it stays public static with a
     * primitive parameter.
     */
    public static void setLogEnable(boolean isEnable) {
        FunLog.setLogEnable(isEnable);
    }

    public static void setBiInterface(BIInterface biInterface) {
        FunSdkInternal.sdk.setBiInterface(biInterface);
    }

    public static BIInterface getBiInterface() {
        return FunSdkInternal.sdk.getBiInterface();
    }

    public static void onStarted() {
        FunSdkInternal.sdk.onStarted();
    }

    public static void onStopped() {
        FunSdkInternal.sdk.onStopped();
    }

    public static void onResumed() {
        FunSdkInternal.sdk.onResumed();
    }

    public static void onPaused() {
        FunSdkInternal.sdk.onPaused();
    }

    public static void onDestroyed() {
        FunSdkInternal.sdk.onDestroyed();
    }

    /**
     * All three arguments are passed on unchanged, so the code that handles results sees the
     * platform's own request and result codes.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        FunSdkInternal.sdk.onActivityResult(requestCode, resultCode, data);
    }
}
