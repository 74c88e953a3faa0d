/*
 * Tracks open native windows in one static list whose order is the stacking order: add appends and
 * bringToFront moves a window to the end, so the last entry counts as topmost. Lookups and close,
 * show and hide calls by identifier, class name or group all scan from the end, so the topmost
 * match is found first. Show and hide only change the visibility of entries that are Views, and
 * close calls each window's closeCurrentWindow without touching the list here.
 * isConsumeBackPressed lets the topmost visible window decide whether a back press is eaten. Only
 * some methods are synchronized on the class; the rest read the list without the lock.
 */
package com.lorlabex.tools;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.tools.widget.INativeWindow;

import java.util.ArrayList;

public class KGWindowManager {
    /**
     * Registration order of the windows; the last element is the front-most.
     */
    private static final ArrayList<INativeWindow> MANAGER = new ArrayList<>();

    /**
     * Does not check for duplicates, so adding the same window twice lists it twice, and remove
     * then takes out only the first occurrence.
     */
    public static synchronized void add(INativeWindow window) {
        MANAGER.add(window);
        if (KGLog.isLogV()) {
            KGLog.v(KGTools._TAG, "[KGWindowManager|add]==> add window: " + window.getWindowGroup() + "&" + window.getWindowIdentifier());
        }
    }

    public static synchronized void remove(INativeWindow window) {
        MANAGER.remove(window);
        if (KGLog.isLogV()) {
            KGLog.v(KGTools._TAG, "[KGWindowManager|remove]==> remove window: " + window.getWindowGroup() + "&" + window.getWindowIdentifier());
        }
    }

    /**
     * Closes only windows whose isCanClear is true. Scanning from the last index down means that
     * if closing removes the current entry, lower indices stay valid and no window is skipped.
     */
    public static synchronized void cleanAllNativeWindow() {
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (window.isCanClear()) {
                MANAGER.get(i).closeCurrentWindow();
            }
        }
    }

    @SuppressWarnings({"unchecked", "unused"})
    public static <T extends INativeWindow> T getNativeWindow(Class<T> windowCls) {
        String winClsName = windowCls.getName();
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (winClsName.equals(window.getWindowIdentifier())) {
                return (T) window;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends INativeWindow> T getNativeWindow(String windowIdentifier) {
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (window.getWindowIdentifier().equals(windowIdentifier)) {
                return (T) window;
            }
        }
        return null;
    }

    /**
     * Closes every matching window, not just the front-most one.
     */
    public static void closeWindow(Class<? extends INativeWindow> windowCls) {
        String winClsName = windowCls.getName();
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (winClsName.equals(window.getWindowIdentifier())) {
                window.closeCurrentWindow();
                if (KGLog.isLogV()) {
                    KGLog.v(KGTools._TAG, "[KGWindowManager|closeWindow|cls]==> " + window.getWindowGroup() + "&" + winClsName);
                }
            }
        }
    }

    public static void closeWindow(String windowId) {
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (window.getWindowIdentifier().equals(windowId)) {
                window.closeCurrentWindow();
                if (KGLog.isLogV()) {
                    KGLog.v(KGTools._TAG, "[KGWindowManager|closeWindow|id]==> " + window.getWindowGroup() + "&" + windowId);
                }
            }
        }
    }

    /**
     * Sets GONE on each matching window that is a View and leaves other windows alone; the window
     * stays registered, so showWindow can make it visible again.
     */
    public static void hideWindow(String windowId) {
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (window.getWindowIdentifier().equals(windowId)) {
                if (window instanceof View) {
                    ((View) window).setVisibility(View.GONE);
                    if (KGLog.isLogV()) {
                        KGLog.v(KGTools._TAG, "[KGWindowManager|hideWindow|id]==> " + window.getWindowGroup() + "&" + windowId);
                    }
                }
            }
        }
    }

    public static void showWindow(String windowId) {
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (window.getWindowIdentifier().equals(windowId)) {
                if (window instanceof View) {
                    ((View) window).setVisibility(View.VISIBLE);
                    if (KGLog.isLogV()) {
                        KGLog.v(KGTools._TAG, "[KGWindowManager|hideWindow|id]==> " + window.getWindowGroup() + "&" + windowId);
                    }
                }
            }
        }
    }

    /**
     * Closes the given window directly, whether or not it is in the list; null only logs.
     */
    public static void closeWindow(INativeWindow window) {
        if (window != null) {
            if (KGLog.isLogV()) {
                KGLog.v(KGTools._TAG, "[KGWindowManager|closeWindow|window]==> close " + window.getWindowGroup() + "&" + window.getWindowIdentifier());
            }
            window.closeCurrentWindow();
        } else {
            KGLog.v(KGTools._TAG, "[KGWindowManager|closeWindow]==> window is null");
        }
    }

    /**
     * A null group logs a warning and returns, but an empty group is still matched, unlike
     * showWindowByGroup and hideWindowByGroup, which reject it through TextUtils.isEmpty.
     */
    public static void closeWindowsByGroup(String group) {
        if (group == null) {
            KGLog.w("[sdk-log]", "[KGWindowManager|closeWindowsByGroup]==> group is null");
            return;
        }
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (group.equals(window.getWindowGroup())) {
                window.closeCurrentWindow();
                KGLog.i("[sdk-log]", "[KGWindowManager|closeWindowsByGroup]==> close group: ", group);
            }
        }
    }

    /**
     * Any Throwable during the scan is swallowed and logged at debug level with the group name.
     */
    public static void showWindowByGroup(String group) {
        try {
            if (TextUtils.isEmpty(group)) {
                KGLog.w("[sdk-log]", "[KGWindowManager|showWindowByGroup]==> group is null");
                return;
            }
            for (int i = MANAGER.size() - 1; i >= 0; i--) {
                INativeWindow window = MANAGER.get(i);
                if (group.equals(window.getWindowGroup())) {
                    if (window instanceof View) {
                        ((View) window).setVisibility(View.VISIBLE);
                        if (KGLog.isLogV()) {
                            KGLog.v(KGTools._TAG, "[KGWindowManager|showWindowByGroup]==> " + window.getWindowGroup());
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            KGLog.d("[sdk-log]", "[KGWindowManager|showWindowByGroup]==> " + group);
        }
    }

    public static void hideWindowByGroup(String group) {
        try {
            if (TextUtils.isEmpty(group)) {
                KGLog.w("[sdk-log]", "[KGWindowManager|hideWindowByGroup]==> group is null");
                return;
            }
            for (int i = MANAGER.size() - 1; i >= 0; i--) {
                INativeWindow window = MANAGER.get(i);
                if (group.equals(window.getWindowGroup())) {
                    if (window instanceof View) {
                        ((View) window).setVisibility(View.GONE);
                        if (KGLog.isLogV()) {
                            KGLog.v(KGTools._TAG, "[KGWindowManager|hideWindowByGroup]==> " + window.getWindowGroup());
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            KGLog.d("[sdk-log]", "[KGWindowManager|hideWindowByGroup]==> " + group);
        }
    }

    /**
     * Both group and identifier must match; null for either one logs and returns.
     */
    public static void closeWindow(String group, String windowId) {
        if (group == null || windowId == null) {
            KGLog.w("[sdk-log]", "[KGWindowManager|closeWindow]==> group is null or windowId is null");
            return;
        }
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (group.equals(window.getWindowGroup()) && windowId.equals(window.getWindowIdentifier())) {
                window.closeCurrentWindow();
                if (KGLog.isLogI()) {
                    KGLog.i("[sdk-log]", "[KGWindowManager|closeWindow]==> close " + group + "&" + windowId);
                }
            }
        }
    }

    /**
     * group must be non-null, since it is the receiver of equals.
     */
    public static boolean isContainsGroup(String group) {
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow window = MANAGER.get(i);
            if (group.equals(window.getWindowGroup())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否消费返回键
     *
     * @return true 终止返回 false 放行
     */
    public synchronized static boolean isConsumeBackPressed() {
        if (MANAGER.isEmpty()) {
            return false;
        }

        // The front-most VISIBLE window wins: with the list [A visible, B gone], B is skipped and
        // A handles the press; windows that are INVISIBLE or GONE never consume it.
        INativeWindow topWin = null;
        for (int i = MANAGER.size() - 1; i >= 0; i--) {
            INativeWindow nativeWindow = MANAGER.get(i);
            if (nativeWindow.getRealView().getVisibility() == View.VISIBLE) {
                topWin = nativeWindow;
                break;
            }
        }

        if (topWin == null) {
            return false;
        }

        // A pass-through window leaves the back press to the host.
        if (topWin.isBackPressedThrough()) {
            return false;
        }

        // A window that can't be canceled still makes this return true, so the press is swallowed
        // without closing it.
        if (topWin.isCancelable()) {
            topWin.onBackPressed();
        } else {
            KGLog.v(KGTools._TAG, "[KGWindowManager|isConsumeBackPressed]==> this window cannot be canceled: ", topWin.getWindowIdentifier());
        }

        return true;
    }

    /**
     * 将View展示在最前面
     */
    public synchronized static void bringToFront(INativeWindow nativeWindow) {
        // Only registered windows move; being last makes isConsumeBackPressed and the lookups see
        // this window first. Before KitKat, View.bringToFront needs the parent to requestLayout
        // and invalidate before the new order shows.
        if (MANAGER.remove(nativeWindow)) {
            MANAGER.add(nativeWindow);
            nativeWindow.getRealView().bringToFront();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ViewGroup parent = (ViewGroup) nativeWindow.getRealView().getParent();
                parent.requestLayout();
                parent.invalidate();
            }
        }
    }

    /**
     * 获取显示的可见窗口数量
     * @return int
     */
    public synchronized static int getNativeWindowCount() {
        // Counts only VISIBLE windows, so windows hidden by hideWindow or hideWindowByGroup are
        // excluded.
        int count = 0;
        for (INativeWindow nativeWindow : MANAGER) {
            if (nativeWindow.getRealView().getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }
}
