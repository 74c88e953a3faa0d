/*
 * Builds a fluent, scalable hint dialog on top of KGViewGroup. The constructor fixes a scale
 * factor from the subclass's calculateScale and then lets the subclass build its views in
 * initView. Callers chain setters for title, message, time and up to two buttons, then call show.
 * The buttons are created lazily by their setters and only placed into the button row when show
 * runs layoutViews. Detaching the view notifies an optional closed listener.
 */
package com.lorlabex.common.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.impl.KGHintViewImpl;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

public abstract class KGHintView extends KGViewGroup implements ICalRealScale {

    protected ImageView                 iv_close;
    protected TextView                  tv_title;
    protected TextView                  tv_time;
    protected TextView                  tv_message;
    protected TextView                  tv_first;
    protected TextView                  tv_second;
    protected RelativeLayout            rl_btns;

    /**
     * Multiplier fixed once in the constructor; realSize truncates toward zero, e.g. scale 1.5 ×
     * 25 = 37.5 gives 37.
     */
    private   float                     SCALE;
    protected OnKGViewClosedListener    mOnViewClosedListener;

    /**
     * Returns the concrete KGHintViewImpl, which builds itself on the activity from
     * KGTools.getActivity().
     */
    public static KGHintView create() { return new KGHintViewImpl(); }

    public KGHintView(Activity activity) {
        super(activity);

        // SCALE must be set before initView because every subclass size comes from realSize. Both
        // calls run inside the superclass constructor, before subclass field initializers, so
        // neither may depend on subclass fields.
        SCALE = calculateScale();

        initView();
    }

    protected abstract void initView();

    protected abstract void createCloseButton();

    protected abstract TextView createBtnView();

    @Override
    public float currentScale() { return SCALE; }

    @Override
    public int realSize(float defaultSize) { return (int) (SCALE * defaultSize); }

    @Override
    public float realSizeF(float defaultSize) { return SCALE * defaultSize; }

    public KGHintView setTitleText(String title) {
        // The base size is a scaled 30 before fitting. The fit reads width and height from
        // tv_title's layout params, which initView must already have attached.
        tv_title.getPaint().setTextSize(realSizeF(30));
        ViewGroup.LayoutParams title_lp = tv_title.getLayoutParams();

        TvUtil.autoFitText(tv_title, title, title_lp.width, title_lp.height);

        return this;
    }

    public KGHintView setMessage(CharSequence message) {
        tv_message.getPaint().setTextSize(realSizeF(22));
        ViewGroup.LayoutParams lp_message = tv_message.getLayoutParams();

        // A null message throws NullPointerException at toString.
        TvUtil.autoFitMoreLineWithNoPadding(tv_message, message.toString(), lp_message.width, lp_message.height);

        return this;
    }

    public KGHintView setRemandTime(CharSequence time) {
        tv_time.getPaint().setTextSize(realSizeF(18));
        tv_time.setText(time);

        return this;
    }

    public KGHintView setMessageGravity(int gravity) {
        tv_message.setGravity(gravity);

        return this;
    }

    public KGHintView setFirstBtnText(String text) {
        // Each button setter creates the button on first use, with layout params from
        // createBtnView. The button joins the layout only when show calls layoutViews, so a button
        // that no setter touches never appears.
        if (tv_first == null) { tv_first = createBtnView(); }

        tv_first.getPaint().setTextSize(realSizeF(26));
        ViewGroup.LayoutParams lp_first = tv_first.getLayoutParams();

        TvUtil.autoFitText(tv_first, text, lp_first.width, lp_first.height);

        return this;
    }

    public KGHintView setFirstBtnTextColor(int color) {
        if (tv_first == null) { tv_first = createBtnView(); }

        tv_first.setTextColor(color);

        return this;
    }

    public KGHintView setFirstBtnBackground(String name) {
        if (tv_first == null) { tv_first = createBtnView(); }

        ViewGroup.LayoutParams lp_first = tv_first.getLayoutParams();

        // The image is loaded at the button's layout size and skips the memory cache.
        ImgLoader.load(name).skipMemoryCache().asDrawable().size(lp_first.width, lp_first.height).into(tv_first);

        return this;
    }

    public KGHintView setFirstBtnClickListener(OnKGClickListener<KGHintView> l) {
        if (tv_first == null) { tv_first = createBtnView(); }

        tv_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives this hint view and the clicked view.
                l.onClick(KGHintView.this, v);
            }
        });

        return this;
    }

    public KGHintView setSecondBtnText(String text) {
        if (tv_second == null) { tv_second = createBtnView(); }

        tv_second.getPaint().setTextSize(realSizeF(26));
        ViewGroup.LayoutParams lp_second = tv_second.getLayoutParams();

        TvUtil.autoFitText(tv_second, text, lp_second.width, lp_second.height);

        return this;
    }

    public KGHintView setSecondBtnTextColor(int color) {
        if (tv_second == null) { tv_second = createBtnView(); }

        tv_second.setTextColor(color);

        return this;
    }

    public KGHintView setSecondBtnBackground(String name) {
        if (tv_second == null) { tv_second = createBtnView(); }

        ViewGroup.LayoutParams lp_second = tv_second.getLayoutParams();

        ImgLoader.load(name).skipMemoryCache().asDrawable().size(lp_second.width, lp_second.height).into(tv_second);

        return this;
    }

    public KGHintView setSecondBtnClickListener(OnKGClickListener l) {
        if (tv_second == null) { tv_second = createBtnView(); }

        tv_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onClick(KGHintView.this, v);
            }
        });

        return this;
    }

    public KGHintView setCloseBtnClickListener(OnKGClickListener l) {
        // Each call adds a fresh close button through createCloseButton, and iv_close then points
        // at the newest one.
        createCloseButton();

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onClick(KGHintView.this, v);
            }
        });

        return this;
    }

    public KGHintView setOnKGViewClosedListener(OnKGViewClosedListener l) {
        // Invoked from onDetached.
        mOnViewClosedListener = l;

        return this;
    }

    public KGHintView setWindowId(String id) {
        setWindowIdentifier(id);
        return this;
    }

    public KGHintView setWindowGroupId(String groupId) {
        setWindowGroup(groupId);
        return this;
    }

    public void show() {
        // Buttons are placed before the view is handed to KGTools. A second show on the same
        // instance re-adds buttons that already have a parent, which ViewGroup.addView rejects
        // with IllegalStateException.
        layoutViews();
        KGTools.showKGView(this);
    }

    protected abstract void layoutViews();

    @Override
    protected void onDetached() {
        // When no closed listener is set, detaching does nothing extra.
        if (mOnViewClosedListener != null) { mOnViewClosedListener.onClosed(this); }
    }

}
