/*
 * Declares the contract for SDK overlay views: showing and hiding them, scaling design sizes to
 * the screen, naming each view by a group id and a view id, and closing them, which ends with a
 * call to the OnFunViewCloseListener. The setters return IFunView, so their calls can be chained.
 */
package com.milavia.sdk.base.widget.interfaces;

import android.view.View;

import com.milavia.sdk.base.utils.FunSizeAdapter;

/**
 * An SDK overlay view, registered with FunViewManager by group and view id while attached. The
 * size methods scale design ("axure") sizes to the screen through the size adapter.
 */
public interface IFunView {

    interface OnFunViewCloseListener {
        /**
         * v is the closed view, already removed from its parent.
         */
        void onClosed(IFunView v);
    }

    View viewImpl();

    void hideGone();

    void hideInvisible();

    void show();

    void setSizeAdapter(FunSizeAdapter sa);

    void setAxureSize(int axureWidth, int axureHeight);

    FunSizeAdapter getSizeAdapter();

    float realScale();

    int realSize(float axureSize);

    float realSizeF(float axureSize);

    int scWidth();

    int scHeight();

    String getViewId();

    String getGroupId();

    IFunView setGroupAndViewId(String groupId, String viewId);

    /**
     * Removes the view from its parent, then tells the close listener.
     */
    void closeCurrentView();

    IFunView setCancelable(boolean isCancelable);

    boolean isCancelable();

    IFunView setOnCloseListener(OnFunViewCloseListener l);

    boolean isAttached();

    boolean isDetached();
}
