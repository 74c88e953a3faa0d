/*
 * RelativeLayout counterpart of FunView with the same IFunView contract: visibility helpers, group
 * and view ids, design-to-screen sizing through a FunSizeAdapter, and a close operation that
 * removes it from its parent and notifies a listener. T is the concrete subclass, so the fluent
 * setters return it. Attach and detach register with FunViewManager, set the state flags, then
 * call the onAttached and onDetached hooks.
 */
package com.milavia.sdk.base.widget.fun_view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.interfaces.IFunView;

public class FunViewGroup<T extends FunViewGroup<T>> extends RelativeLayout implements IFunView {

    private FunSizeAdapter mSizeAdapter;
    private boolean mIsAttached, mIsDetached, mIsCancelable;
    private String mViewId, mGroupId;
    private OnFunViewCloseListener mCloseListener;

    public FunViewGroup(Context context) {
        super(context);
        init();
        // Only the single-argument constructor renders the group into a hardware layer. Groups
        // inflated from XML go through the other constructors and keep the default layer type.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public FunViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FunViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mIsAttached = false;
        mIsDetached = true;
        mIsCancelable = false;

        // The listener makes the group clickable, so touches on empty areas are consumed and
        // logged rather than passed to views behind it.
        setOnClickListener(v -> FunLog.d("[FPViewGroup] ignore this click, [{0} # {1}]", mGroupId, mViewId));
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // Subclasses get onPause after the hierarchy's state has been saved.
        onPause();
    }

    @Override
    public T viewImpl() {
        // This unchecked cast holds only if the subclass declares itself as T.
        return (T) this;
    }

    @Override
    public void hideGone() {
        setVisibility(View.GONE);
    }

    @Override
    public void hideInvisible() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setSizeAdapter(FunSizeAdapter sa) {
        this.mSizeAdapter = sa;
    }

    @Override
    public void setAxureSize(int axureWidth, int axureHeight) {
        mSizeAdapter = FunSizeAdapter.obtain(axureWidth, axureHeight);
    }

    @Override
    public FunSizeAdapter getSizeAdapter() {
        return this.mSizeAdapter;
    }

    @Override
    public float realScale() {
        // Delegates to mSizeAdapter, which stays null until setSizeAdapter or setAxureSize is
        // called.
        return mSizeAdapter.realScale();
    }

    @Override
    public int realSize(float axureSize) {
        return mSizeAdapter.realSize(axureSize);
    }

    @Override
    public float realSizeF(float axureSize) {
        return mSizeAdapter.realSizeF(axureSize);
    }

    @Override
    public int scWidth() {
        return mSizeAdapter.scWidth();
    }

    @Override
    public int scHeight() {
        return mSizeAdapter.scHeight();
    }

    @Override
    public String getViewId() {
        if (mViewId == null) {
            // Without an explicit id, the class name is used and cached.
            mViewId = getClass().getName();
        }

        return mViewId;
    }

    @Override
    public String getGroupId() {
        return mGroupId;
    }

    @Override
    public T setGroupAndViewId(String groupId, String viewId) {
        this.mGroupId = groupId;
        this.mViewId = viewId;
        return viewImpl();
    }

    @Override
    public void closeCurrentView() {
        // Posted so the removal runs on the UI thread after the current call. The close listener
        // sees the group already removed from its parent.
        this.post(() -> {
            ViewParent parent = FunViewGroup.this.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(FunViewGroup.this.viewImpl());
            }

            if (null != mCloseListener) {
                mCloseListener.onClosed(FunViewGroup.this.viewImpl());
            }
        });
    }

    @Override
    public T setCancelable(boolean isCancelable) {
        mIsCancelable = isCancelable;
        return viewImpl();
    }

    @Override
    public boolean isCancelable() {
        return mIsCancelable;
    }

    @Override
    public T setOnCloseListener(OnFunViewCloseListener l) {
        this.mCloseListener = l;
        return viewImpl();
    }

    @Override
    public boolean isAttached() {
        return mIsAttached;
    }

    @Override
    public boolean isDetached() {
        return mIsDetached;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FunViewManager.add(this);
        // The flags are updated before onAttached, so isAttached() returns true inside the hook,
        // unlike in FunView. On detach, isDetached() is likewise already true inside onDetached.
        mIsAttached = true;
        mIsDetached = false;
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FunViewManager.remove(this);
        mIsAttached = false;
        mIsDetached = true;
        onDetached();
    }

    protected void onAttached() {

    }

    protected void onDetached() {

    }

    protected void onPause() {

    }
}
