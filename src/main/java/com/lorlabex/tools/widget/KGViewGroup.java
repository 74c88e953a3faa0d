/*
 * A RelativeLayout that serves as a window-like overlay. Its constructors install a click listener
 * that only logs, which makes the view clickable so that it consumes taps itself. When attached,
 * it registers with KGWindowManager, and when detached it unregisters, in both cases only while
 * mIsAddToWindowManager is true. Subclass hooks run around attach, detach and state saving. The
 * group, identifier and behaviour flags are plain state, read back through the INativeWindow
 * methods. Closing posts a runnable that removes the view from its parent, unless another runnable
 * was supplied first.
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
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;

public class KGViewGroup extends RelativeLayout implements INativeWindow {

    public KGViewGroup(Activity context) {
        super(context);
        init();
    }

    public KGViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KGViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private String                 mGroup;
    private String                 mIdentifier;
    /**
     * Set to true by init in every constructor. Both attach and detach read it, so keep it
     * unchanged while attached to keep add and remove paired.
     */
    private boolean                mIsAddToWindowManager;
    private boolean                canClear          = true;
    private boolean                mCancelable       = true;
    /**
     * Starts true because the view is not in a window until onAttachedToWindow clears it.
     */
    private boolean                mDetached         = true;
    private boolean                mBackPressedThrough = false;
    private OnClickListener        mIgnoreClick;
    private Runnable               mCloseCurrentWindow;

    private void init() {
        mIsAddToWindowManager = true;
        // Kept in a field so that subclasses can fetch the same listener through
        // getIgnoreClickListener.
        setOnClickListener(mIgnoreClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.v("[sdk-log-tools]", "[KGViewGroup|onClick]==> click view, ignore this event");
            }
        });
    }

    protected OnClickListener getIgnoreClickListener() {
        return mIgnoreClick;
    }

    @Override
    public ViewGroup getRealView() {
        return this;
    }

    @Override
    public void setIsAddToWindowManager(boolean isAdd) {
        this.mIsAddToWindowManager = isAdd;
    }

    @Override
    public void setOnCloseCurrentWindow(Runnable runnable) {
        this.mCloseCurrentWindow = runnable;
    }

    @Override
    public void onBackPressed() {
        closeCurrentWindow();
    }

    @Override
    public void closeCurrentWindow() {
        // The default runnable is built lazily, only when none came through
        // setOnCloseCurrentWindow. It is then cached, so later closes reuse it.
        if (this.mCloseCurrentWindow == null) {
            this.mCloseCurrentWindow = new Runnable() {
                @Override
                public void run() {
                    // The parent is read when the runnable runs, not when it is posted. If the
                    // view was already removed, the parent is null and nothing happens.
                    final ViewParent parent = getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(getRealView());
                    }
                }
            };
        }
        // Posting defers the removal until after the current call returns, rather than removing
        // the view while it is still inside its own code.
        this.post(this.mCloseCurrentWindow);
    }

    @Override
    public void setWindowGroup(String workGroup) {
        this.mGroup = workGroup;
    }

    @Override
    public String getWindowGroup() {
        return this.mGroup;
    }

    @Override
    public void setWindowIdentifier(String windowIdentifier) {
        this.mIdentifier = windowIdentifier;
    }

    @Override
    public String getWindowIdentifier() {
        if (mIdentifier == null) {
            // Falls back to the class name and stores it. For example, a plain KGViewGroup with no
            // identifier reports com.lorlabex.tools.widget.KGViewGroup.
            this.mIdentifier = getClass().getName();
        }
        return mIdentifier;
    }

    @Override
    public void setWindowGroupAndId(String workGroup, String windowIdentifier) {
        this.mGroup      = workGroup;
        this.mIdentifier = windowIdentifier;
    }

    @Override
    public void setBackPressedThrough(boolean isThrough) {
        this.mBackPressedThrough = isThrough;
    }

    @Override
    public boolean isBackPressedThrough() {
        return this.mBackPressedThrough;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }

    @Override
    public boolean isCancelable() {
        return this.mCancelable;
    }

    @Override
    public boolean isDetached() {
        return this.mDetached;
    }

    @Override
    public void setCanClear(boolean canClear) {
        this.canClear = canClear;
    }

    @Override
    public boolean isCanClear() {
        return this.canClear;
    }

    /**
     * Saving the instance state is treated as the view being paused.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // Called after super, so the children have already saved their state.
        onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsAddToWindowManager) {
            KGWindowManager.add(this);
        }
        // Cleared before onAttached so that the hook already sees isDetached() as false.
        this.mDetached = false;
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set before the hooks so that onDetached and onDestroy see isDetached() as true.
        // Unregistering from KGWindowManager comes last, after super.
        this.mDetached = true;
        onDetached();
        onDestroy();
        super.onDetachedFromWindow();
        if (mIsAddToWindowManager) {
            KGWindowManager.remove(this);
        }
    }

    protected void onAttached() {
        // sub-class need override this method
    }

    protected void onPause() {
        // sub-class need override this method
    }

    protected void onDetached() {
        // sub-class need override this method
    }

    /**
     * Still called on every detach, right after onDetached.
     */
    @Deprecated
    protected void onDestroy() {
        // sub-class need override this method
    }

}
