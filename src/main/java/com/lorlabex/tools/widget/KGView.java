/*
 * A base View for in-activity windows that implements INativeWindow. It holds a group and an
 * identifier, a close Runnable, and cancelable, clearable and back-press pass-through flags that
 * this class only stores. On attach it registers with KGWindowManager unless
 * setIsAddToWindowManager(false) was called, then runs the onAttached hook. On detach it runs
 * onDetached and onDestroy, then unregisters. closeCurrentWindow posts the close Runnable, which
 * by default removes the view from its parent and so leads into the detach path.
 */
package com.lorlabex.tools.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;

public class KGView extends View implements INativeWindow {

    private String mIdentifier;
    private String mGroup;
    private Runnable mCloseCurrentWindow;
    private boolean mIsAddToWindowManager;
    private boolean mCancelable = true;

    /**
     * Starts true and stays true until the first attach completes, so isDetached reports true for
     * a view that was never attached.
     */
    private boolean mDetached = true;
    private View.OnClickListener mIgnoreClick;
    private boolean canClear = true;

    private boolean mBackPressedThrough = false;

    public KGView(Activity activity) {
        super(activity);
        init();
    }

    public KGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KGView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mIsAddToWindowManager = true;

        // Setting a click listener makes the view clickable, so it consumes taps instead of
        // letting them reach views beneath it.
        mIgnoreClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.v("[sdk-log-tools]", "[KGView|onClick]==> click view, ignore this event");
            }
        };

        this.setOnClickListener(mIgnoreClick);
    }

    protected View.OnClickListener getIgnoreClickListener() {
        return mIgnoreClick;
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public void setIsAddToWindowManager(boolean is) {
        mIsAddToWindowManager = is;
    }

    @Override
    public void setOnCloseCurrentWindow(Runnable runnable) {
        mCloseCurrentWindow = runnable;
    }

    @Override
    public void onBackPressed() {
        closeCurrentWindow();
    }

    @Override
    public void closeCurrentWindow() {
        // The default removal Runnable is created lazily, only when no custom one was set. Posting
        // runs it later on the view's message queue rather than inside the current call.
        if (null == mCloseCurrentWindow) {
            mCloseCurrentWindow = new Runnable() {
                @Override
                public void run() {
                    ViewParent viewParent = getParent();
                    if (viewParent instanceof ViewGroup) {
                        ((ViewGroup) viewParent).removeView(getRealView());
                    }
                }
            };
        }

        post(mCloseCurrentWindow);
    }

    @Override
    public void setWindowGroup(String group) {
        mGroup = group;
    }

    @Override
    public String getWindowGroup() {
        return mGroup;
    }

    @Override
    public void setWindowIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    @Override
    public String getWindowIdentifier() {
        if (null == mIdentifier) {
            // Defaults to the runtime class name, so two windows of the same class share an
            // identifier unless one is set.
            mIdentifier = getClass().getName();
        }

        return mIdentifier;
    }

    @Override
    public void setWindowGroupAndId(String group, String id) {
        mGroup = group;
        mIdentifier = id;
    }

    @Override
    public void setBackPressedThrough(boolean throughOn) {
        mBackPressedThrough = throughOn;
    }

    @Override
    public boolean isBackPressedThrough() {
        return mBackPressedThrough;
    }

    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    public boolean isDetached() {
        return mDetached;
    }

    public void setCanClear(boolean isCanClear) {
        canClear = isCanClear;
    }

    public boolean isCanClear() {
        return canClear;
    }

    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // onPause runs before the framework saves state, giving subclasses a hook each time state
        // is saved.
        this.onPause();
        super.dispatchSaveInstanceState(container);
    }

    protected void onPause() {
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mIsAddToWindowManager) {
            KGWindowManager.add(this);
        }

        onAttached();
        // Cleared only after onAttached runs, so isDetached still reads true inside that hook.
        mDetached = false;

    }

    protected void onAttached() {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set first so both hooks see the view as detached. Unregistering from KGWindowManager
        // comes last, after super.
        mDetached = true;

        onDetached();
        onDestroy();

        super.onDetachedFromWindow();

        if (mIsAddToWindowManager) {
            KGWindowManager.remove(this);
        }

    }

    protected void onDetached() {
    }

    @Deprecated
    protected void onDestroy() {
    }
}
