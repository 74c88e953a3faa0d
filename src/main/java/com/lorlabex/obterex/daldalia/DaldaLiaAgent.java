/*
 * Bridges an external SDK's view and lifecycle hooks into this project's window manager and
 * activity lifecycle. The lazily created singleton binds the SDK to the current activity, forwards
 * each activity lifecycle event and activity result to FunSdk, and registers itself so that views
 * the SDK opens or closes arrive through addView and removeView. Each SDK view is wrapped in a
 * ViewImpl adapter, kept in nativeWindows and added to or removed from KGWindowManager, so
 * closing, back presses and grouping in the window manager act on the SDK view.
 */
package com.lorlabex.obterex.daldalia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.daldalia.sdk.SdkInfo;
import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.interfaces.IFunView;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.INativeWindow;

import java.util.ArrayList;
import java.util.List;

public class DaldaLiaAgent implements FunViewManager.ViewLifecycleCallback {

    /**
     * Wrappers handed to KGWindowManager, kept so removeView can find the wrapper for a given SDK
     * view.
     */
    private final List<ViewImpl> nativeWindows = new ArrayList<>();
    private static DaldaLiaAgent instance;
    private boolean isInit;

    /**
     * Synchronized so concurrent first calls create a single instance, whose constructor also runs
     * init.
     */
    public static synchronized DaldaLiaAgent getInstance() {
        if (instance == null) {
            instance = new DaldaLiaAgent();
        }
        return instance;
    }

    /**
     * A null activity returns before anything is set, leaving isInit false, so a later call with
     * an activity still performs the one-time setup.
     */
    public synchronized void init(Activity activity) {
        if (activity == null) {
            return;
        }

        // These three settings run on every call, so calling init again with another activity
        // rebinds the SDK to it even after setup is done.
        FunSdk.setActivity(activity);
        FunSdk.setAppContext(activity.getApplicationContext());
        FunSdk.setLogEnable(KGLog.isLogD());

        if (isInit) {
            return;
        }
        isInit = true;
        SdkInfo.print();

        try {
            // Registration failures are swallowed, and since isInit is already set, registration
            // is not retried.
            FunViewManager.registerViewLifecycleCallbacks(this);
        } catch (Exception ignore) {
        }

    }

    private DaldaLiaAgent() {
        if (!isInit) {
            init(KGTools.getActivity());

            // Registered once, because the constructor runs once for the singleton; each callback
            // calls the base implementation first and then forwards the event to FunSdk.
            KGActivityLifecycle.instance().registerLifecycle(new KGActivityLifecycle.LifecycleCallback() {
                @Override
                public void onStarted(Activity activity) {
                    super.onStarted(activity);
                    FunSdk.onStarted();
                }

                @Override
                public void onResumed(Activity activity) {
                    super.onResumed(activity);
                    FunSdk.onResumed();
                }

                @Override
                public void onPaused(Activity activity) {
                    super.onPaused(activity);
                    FunSdk.onPaused();
                }

                @Override
                public void onStopped(Activity activity) {
                    super.onStopped(activity);
                    FunSdk.onStopped();
                }

                @Override
                public void onDestroyed(Activity activity) {
                    super.onDestroyed(activity);
                    FunSdk.onDestroyed();
                }

                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    super.onActivityResult(activity, requestCode, resultCode, data);
                    FunSdk.onActivityResult(requestCode, resultCode, data);
                }
            });
        }
    }

    @Override
    public void addView(IFunView iFunView) {
        if (iFunView == null) {
            return;
        }

        // A failure while wrapping or adding is swallowed and not reported back to the SDK.
        try {
            ViewImpl impl = new ViewImpl(iFunView);
            nativeWindows.add(impl);
            KGWindowManager.add(impl);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void removeView(IFunView iFunView) {
        if (iFunView == null) {
            return;
        }

        ViewImpl impl = null;
        int i = 0;
        try {
            // Matches by reference identity rather than equals, and stops at the first wrapper for
            // this view.
            for (; i < nativeWindows.size(); i++) {
                impl = nativeWindows.get(i);
                if (impl != null && impl.view == iFunView) {
                    KGWindowManager.remove(impl);
                    break;
                }
            }

            if (impl != null) {
                nativeWindows.remove(i);
            }

        } catch (Throwable ignore) {
        }
    }

    /**
     * Adapts an SDK view to INativeWindow: identity, group, cancelability and detachment come from
     * the SDK view, while the setters do nothing, so window-manager settings cannot override them.
     */
    static class ViewImpl implements INativeWindow {

        private final IFunView view;

        public ViewImpl(IFunView view) {
            this.view = view;
        }

        @Override
        public void setIsAddToWindowManager(boolean isAddToWindowManager) {

        }

        @Override
        public View getRealView() {
            return view.viewImpl();
        }

        @Override
        public void setOnCloseCurrentWindow(Runnable runnable) {

        }

        @Override
        public void onBackPressed() {
            // Back presses and explicit closes both ask the SDK view to close itself rather than
            // removing the wrapper here.
            view.closeCurrentView();
        }

        @Override
        public void closeCurrentWindow() {
            view.closeCurrentView();
        }

        @Override
        public void setWindowGroup(String windowGroup) {

        }

        @Override
        public String getWindowGroup() {
            return view.getGroupId();
        }

        @Override
        public void setWindowIdentifier(String identifier) {

        }

        @Override
        public String getWindowIdentifier() {
            return view.getViewId();
        }

        @Override
        public void setWindowGroupAndId(String windowGroup, String identifier) {

        }

        @Override
        public void setBackPressedThrough(boolean backPressedThrough) {

        }

        @Override
        public boolean isBackPressedThrough() {
            // Back presses are never passed through to windows beneath.
            return false;
        }

        @Override
        public void setCancelable(boolean b) {

        }

        @Override
        public boolean isCancelable() {
            return view.isCancelable();
        }

        @Override
        public boolean isDetached() {
            return view.isDetached();
        }

        @Override
        public void setCanClear(boolean b) {

        }

        @Override
        public boolean isCanClear() {
            // Clearability mirrors cancelability instead of keeping a separate flag.
            return view.isCancelable();
        }
    }
}
