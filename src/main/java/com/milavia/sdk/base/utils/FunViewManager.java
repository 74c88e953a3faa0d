/*
 * Keeps a process-wide registry of SDK overlay views, attaches them to the current activity's
 * content view, and finds them by group id and view id. add and remove keep the registry in
 * insertion order and notify the registered lifecycle callbacks. Lookups and close operations scan
 * from the newest entry back. showView only attaches a view to the layout and does not register
 * it, so lookups need a separate add call.
 */
package com.milavia.sdk.base.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.widget.interfaces.IFunView;
import com.milavia.sdk.base.widget.toast.FunToastView;

import java.util.ArrayList;
import java.util.List;

public final class FunViewManager {

    /**
     * Holds views in registration order, and nothing prevents the same view from being added
     * twice. add, remove and cleanAllViews lock on the class, but the other readers do not.
     */
    private static final ArrayList<IFunView> sManager = new ArrayList<>();

    public static void showView(IFunView iView) {
        LayoutParams viewLayoutParams = iView.viewImpl().getLayoutParams();   // 获得要显示内容View的布局
        if (viewLayoutParams == null) {
            // A view without layout params fills its parent.
            viewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        {
            final ViewGroup viewGroup = getActivityContentView();   // 通过activity找到页面的根视图
            final int elementCount = viewGroup.getChildCount();
            // The scan starts at the top child and inserts the view just above the first child
            // that is not a toast, so toast views stay above it. If every child is a toast, or
            // there are no children, the view is not attached.
            for (int i = elementCount - 1; i >= 0; i--) {
                final View view = viewGroup.getChildAt(i);
                if (!(view instanceof FunToastView)) {
                    // 将要显示的内容添加到最上层非Toast视图之上
                    viewGroup.addView(iView.viewImpl(), i + 1, viewLayoutParams);
                    break;
                }
            }
        }
    }

    public static <T extends IFunView> T show(String groupName, String viewId) {
        final IFunView funView = getView(groupName, viewId);
        if (funView != null) {
            funView.show();
        }
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment. The result is null when nothing matches.
        return (T) funView;
    }

    public static <T extends IFunView> T hideGone(String groupName, String viewId) {
        final IFunView funView = getView(groupName, viewId);
        if (funView != null) {
            funView.hideGone();
        }
        return (T) funView;
    }

    public static <T extends IFunView> T hideInvisible(String groupName, String viewId) {
        final IFunView funView = getView(groupName, viewId);
        if (funView != null) {
            funView.hideInvisible();
        }
        return (T) funView;
    }

    public synchronized static void add(IFunView iView) {
        FunChecker.checkNotEmpty(iView.getGroupId(), "[FunViewManager.add] groupId is empty");
        FunChecker.checkNotEmpty(iView.getViewId(), "[FunViewManager.add] viewId is empty");
        FunLog.d("[FunViewManager|add] {0}#{1}", iView.getGroupId(), iView.getViewId());
        sManager.add(iView);
        // Callbacks run while the class lock is held, in the order they were registered.
        for (ViewLifecycleCallback callback : LIFECYCLE_CALLBACK) {
            callback.addView(iView);
        }
    }

    public synchronized static void remove(IFunView funView) {
        FunLog.d("[FunViewManager|remove] {0}#{1}", funView.getGroupId(), funView.getViewId());
        // Only the first matching entry is removed, so a view that was added twice stays
        // registered once.
        sManager.remove(funView);
        for (ViewLifecycleCallback callback : LIFECYCLE_CALLBACK) {
            callback.removeView(funView);
        }
    }

    public synchronized static void cleanAllViews() {
        // Walking from the end keeps the remaining indices valid if closing a view removes it from
        // the list during the call.
        for (int i = sManager.size() - 1; i >= 0; i--) {
            IFunView iView = sManager.get(i);
            iView.closeCurrentView();
        }
    }

    public static <T extends IFunView> T getView(String groupId, String viewId) {
        // The newest matching registration is the one returned.
        for (int i = sManager.size() - 1; i >= 0; i--) {
            IFunView iView = sManager.get(i);
            if (groupId.equals(iView.getGroupId())
                    && viewId.equals(iView.getViewId())) {
                return (T) iView;
            }
        }
        return null;
    }

    public static boolean closeView(String groupId, String viewId) {
        boolean isConsumed = false;
        // Every matching entry is closed, not just the newest, and the result reports whether any
        // entry matched.
        for (int i = sManager.size() - 1; i >= 0; i--) {
            IFunView iView = sManager.get(i);
            if (groupId.equals(iView.getGroupId())
                    && viewId.equals(iView.getViewId())) {
                iView.closeCurrentView();
                isConsumed = true;
            }
        }
        return isConsumed;
    }

    public static boolean closeAllView(String groupId) {
        boolean isConsumed = false;
        for (int i = sManager.size() - 1; i >= 0; i--) {
            IFunView iView = sManager.get(i);
            if (groupId.equals(iView.getGroupId())) {
                iView.closeCurrentView();
                isConsumed = true;
            }
        }
        return isConsumed;
    }

    public static boolean containsGroup(String groupId) {
        boolean flag = false;
        for (int i = sManager.size() - 1; i >= 0; i--) {
            IFunView iView = sManager.get(i);
            if (groupId.equals(iView.getGroupId())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public static boolean contains(String groupId, String viewId) {
        boolean flag = false;
        for (int i = sManager.size() - 1; i >= 0; i--) {
            IFunView iView = sManager.get(i);
            if (groupId.equals(iView.getGroupId())
                    && viewId.equals(iView.getViewId())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Picks the newest visible view. If none is visible, returns false. Returns true whenever a
     * visible view is found, even when the view is not cancelable.
     */
    public static boolean isConsumeBackPressed() {
        if (sManager.isEmpty()) {
            return false;
        }
        IFunView iView = null;
        for (int i = sManager.size() - 1; i >= 0; i--) {
            IFunView candidate = sManager.get(i);
            if (candidate != null && candidate.viewImpl().getVisibility() == View.VISIBLE) {
                iView = candidate;
                break;
            }
        }
        if (iView == null) {
            return false;
        }
        if (iView.isCancelable()) {
            iView.closeCurrentView();
        } else {
            FunLog.d("[FunViewManager|isConsumeBackPressed] cannot dismiss:{0}#{1}", iView.getGroupId(), iView.getViewId());
        }
        return true;
    }

    public interface ViewLifecycleCallback {
        void addView(IFunView iView);

        void removeView(IFunView iView);
    }

    private static final List<ViewLifecycleCallback> LIFECYCLE_CALLBACK = new ArrayList<>();

    public static void registerViewLifecycleCallbacks(ViewLifecycleCallback callback) {
        if (callback != null) {
            // Duplicate callbacks are allowed, so a callback registered twice is called twice, and
            // each unregister removes one copy.
            LIFECYCLE_CALLBACK.add(callback);
        }
    }

    public static void unregisterViewLifecycleCallbacks(ViewLifecycleCallback callback) {
        if (callback != null) {
            LIFECYCLE_CALLBACK.remove(callback);
        }
    }

    private static ViewGroup getActivityContentView() {
        // android.R.id.content is the frame that holds the activity's layout, and overlays become
        // its children.
        return (ViewGroup) FunSdk.getActivity().findViewById(android.R.id.content);
    }
}
