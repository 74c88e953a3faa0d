/*
 * Builds a modal hint dialog in code. It is a translucent full-screen overlay with a centred panel
 * that holds a title strip, a close icon, a message and up to two text buttons. Callers chain the
 * setters, which return this, and then call show(). A button is created by the first setter that
 * touches it, but it is only placed in the button container by layoutButtons() during show(). The
 * one-button and hidden-close flags are used up and cleared on each show(). Closing through the
 * icon, close() or the base class clears isShowing and calls mClosedListener with a null argument.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

public class KGHintView extends KGViewGroup {

    private final TextView tv_title;
    private final TextView tv_message;
    /**
     * Null until createFirstButton() runs; layoutButtons() checks for null and only logs when a
     * button it needs was never created.
     */
    private TextView tv_first;
    private TextView tv_second;
    private final LinearLayout ll_btn_container;
    private final ImageView iv_close;
    private Activity activity;
    private OnKGViewClosedListener mClosedListener;

    /**
     * Guards show() so the view is not added to the content view twice; only closeCurrentWindow()
     * resets it.
     */
    private boolean isShowing;
    /**
     * One-shot flags that layoutButtons() reads and then clears, so they apply to the next show()
     * only.
     */
    private boolean onlyOneButton;
    private boolean hideCloseButton;

    public KGHintView(Activity activity) {
        super(activity);
        this.activity = activity;

        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__translucent"));
        // 半透明背景

        int messagePanelWidth  = (int) (UIUtil.scWidth() * 0.55f);   //面板宽度->屏幕宽度的55%
        // This is zero here, so the negated topMargin on the title and the close icon leaves them
        // flush with the panel's top edge; a positive value would lift them above it.
        int messageMarginValue = UIUtil.dp2px(activity, 0);   //信息面板Margin

        // 信息面板
        LinearLayout ll_message_panel = new LinearLayout(activity);
        ll_message_panel.setId(UIUtil.getId(activity, "kg_tools__message_panel"));    //设置id
        ll_message_panel.setOrientation(LinearLayout.VERTICAL);     //设置控件显示方向 -> y
        ll_message_panel.setBackgroundDrawable(null);       //设置背景为空
        // The panel width is 55% of the screen width. layoutButtons() recomputes the same fraction
        // to size the buttons, so the two must change together.
        RelativeLayout.LayoutParams params_message_panel = new RelativeLayout.LayoutParams(messagePanelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_message_panel.addRule(RelativeLayout.CENTER_IN_PARENT);      //设置布局规则 -> 中间
        addView(ll_message_panel, params_message_panel);    //将该控件添加到父控件中
        ll_message_panel.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_bg"));

        //标题框:标题
        tv_title = new TextView(activity);
        tv_title.setTextColor(Color.WHITE);     //字体颜色->白色
        tv_title.setTextSize(14);
        tv_title.setEllipsize(TextUtils.TruncateAt.END);
        tv_title.setGravity(Gravity.CENTER);    //控件显示区内的文本条显示->中
        tv_title.setSingleLine();
        // The title is a sibling of the panel in this RelativeLayout, not a child of it. It is
        // aligned to the panel's top and added after it, so it draws over the panel's top 40 dp.
        RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(messagePanelWidth, UIUtil.dp2px(activity, 40));
        params_title.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_title.addRule(RelativeLayout.ALIGN_TOP, ll_message_panel.getId());
        params_title.topMargin = -messageMarginValue;
        addView(tv_title, params_title);
        tv_title.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_title_bg"));

        //关闭按钮:icon
        iv_close = new ImageView(activity);
        iv_close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int cusPad = UIUtil.dp2px(activity, 1);
        iv_close.setPadding(cusPad, cusPad, cusPad, cusPad);
        iv_close.setBackgroundDrawable(null);       //背景->透明
        int btnCloseSize = UIUtil.dp2px(activity, 40);    //尺寸->40dp
        RelativeLayout.LayoutParams params_close = new RelativeLayout.LayoutParams(btnCloseSize, btnCloseSize);
        // Aligned to the panel's top-right corner and added after the title, so the icon draws
        // over the right end of the title strip.
        params_close.addRule(RelativeLayout.ALIGN_RIGHT, ll_message_panel.getId());        //设置重叠对齐
        params_close.addRule(RelativeLayout.ALIGN_TOP, ll_message_panel.getId());
        params_close.rightMargin = UIUtil.dp2px(activity, 2);
        params_close.topMargin = -messageMarginValue;
        addView(iv_close, params_close);
        iv_close.setImageResource(UIUtil.getDrawableId(activity, "kg_cms__btn_popup_close"));
        // This is the default close action. setOnCloseBtnClickListener() replaces this listener,
        // and after that a click no longer closes the view unless the new listener does.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });

        //信息框：文本
        tv_message = new TextView(activity);
        tv_message.setTextSize(13);
        tv_message.setTextColor(Color.WHITE);  //文字颜色 -> 白色
        tv_message.setGravity(Gravity.CENTER); //控件显示区内的文本显示->中
        tv_message.setLineSpacing(UIUtil.dp2px(activity, 2), 1.0f);
        tv_message.setMinHeight(UIUtil.dp2px(activity, 60));
        int messagePaddingHor = UIUtil.dp2px(activity, 20);  //设置文本与外部框的水平边距
        // The 85 dp top padding keeps the message text below the 40 dp title that overlaps the top
        // of the panel.
        int messagePaddingTop = UIUtil.dp2px(activity, 85);
        int messagePaddingBot = UIUtil.dp2px(activity, 35);
        tv_message.setPadding(messagePaddingHor, messagePaddingTop, messagePaddingHor, messagePaddingBot);
        LinearLayout.LayoutParams params_message = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_message.leftMargin = params_message.rightMargin = UIUtil.dp2px(activity, 15);
        // 添加到信息面板
        ll_message_panel.addView(tv_message, params_message);

        // 按钮容器
        ll_btn_container = new LinearLayout(activity);
        ll_btn_container.setBackgroundDrawable(null);
        ll_btn_container.setGravity(Gravity.CENTER_HORIZONTAL);
        int cusHor = UIUtil.dp2px(activity, 15);
        ll_btn_container.setPadding(cusHor, 0, cusHor, 0);
        int btnContainerWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams params_btn_container = new LinearLayout.LayoutParams(btnContainerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The container is left empty here; layoutButtons() fills it when show() runs.
        params_btn_container.bottomMargin = UIUtil.dp2px(activity, 28);

        // 统一添加到信息面板
        ll_message_panel.addView(ll_btn_container, params_btn_container);
        ll_message_panel.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_bg"));
    }

    public KGHintView setOnKGViewClosedListener(OnKGViewClosedListener l) {
        mClosedListener = l;
        return this;
    }

    // *********** 设置标题 ***********

    public KGHintView setTitleText(int resid) {
        tv_title.setText(UIUtil.getText(getContext(), resid));
        return this;
    }

    public KGHintView setTitleText(CharSequence text) {
        tv_title.setText(text);
        return this;
    }

    // *********** 设置内容 ***********

    public KGHintView setMessage(int resid) {
        tv_message.setText(UIUtil.getText(getContext(), resid));
        return this;
    }

    public KGHintView setMessage(CharSequence text) {
        tv_message.setText(text);
        return this;
    }

    // *********** 设置按钮背景 ***********

    public KGHintView setFirstBtnBackground(int resid) {
        // Every button setter first makes sure its TextView exists. Setters may therefore be
        // called in any order, and repeated calls reuse the same view.
        createFirstButton();
        tv_first.setBackgroundResource(resid);
        return this;
    }

    public KGHintView setFirstBtnBackground(Drawable drawable) {
        createFirstButton();
        tv_first.setBackgroundDrawable(drawable);
        return this;
    }

    public KGHintView setSecondBtnBackground(int resid) {
        createSecondButton();
        tv_second.setBackgroundResource(resid);
        return this;
    }

    public KGHintView setSecondBtnBackground(Drawable drawable) {
        createSecondButton();
        tv_second.setBackgroundDrawable(drawable);
        return this;
    }

    // *********** 设置按钮文本 ***********

    public KGHintView setFirstBtnText(int resid) {
        createFirstButton();
        tv_first.setText(UIUtil.getText(getContext(), resid));
        return this;
    }

    public KGHintView setFirstBtnText(CharSequence text) {
        createFirstButton();
        tv_first.setText(text);
        return this;
    }

    public KGHintView setSecondBtnText(int resid) {
        createSecondButton();
        tv_second.setText(UIUtil.getText(getContext(), resid));
        return this;
    }

    public KGHintView setSecondBtnText(CharSequence text) {
        createSecondButton();
        tv_second.setText(text);
        return this;
    }

    // *********** 设置按钮点击事件 ***********

    public KGHintView setOnFirstBtnClickListener(View.OnClickListener l) {
        createFirstButton();
        tv_first.setOnClickListener(l);
        return this;
    }

    public KGHintView setOnSecondBtnClickListener(View.OnClickListener l) {
        createSecondButton();
        tv_second.setOnClickListener(l);
        return this;
    }

    // *********** 设置仅有一个按钮 ***********

    public KGHintView setOnlyOneButton() {
        // Only the next show() reads this flag; layoutButtons() clears it afterwards.
        onlyOneButton = true;
        return this;
    }

    // *********** 设置隐藏关闭按钮 ***********

    public KGHintView setHideCloseButton() {
        hideCloseButton = true;
        return this;
    }

    // 设置关闭按钮事件回调
    public KGHintView setOnCloseBtnClickListener(View.OnClickListener l) {
        // Replaces the constructor's listener that called closeCurrentWindow(), so mClosedListener
        // is no longer notified by the icon unless l closes the view itself.
        iv_close.setOnClickListener(l);
        return this;
    }

    // 按设置把按钮添加到按钮容器中
    private void layoutButtons() {
        int btnMarginHor       = UIUtil.dp2px(getContext(), 10);
        int hintPanelPaddingHor = ll_btn_container.getPaddingLeft() + ll_btn_container.getPaddingRight();
        int scWidth            = (int) (UIUtil.scWidth() * 0.55f);
        // Two buttons plus four side margins must fit inside the padded panel. For example, on a
        // 1000 px screen where dp2px gives 20 px for 10 dp and 30 px for 15 dp: panel 550, padding
        // 60, margins 80, so btnWidth = (550 - 60 - 80) / 2 = 205.
        int btnWidth           = (scWidth - hintPanelPaddingHor - btnMarginHor * 4) / 2;
        int btnHeight          = UIUtil.dp2px(getContext(), 35);
        // Buttons stay in the container from one show to the next. The child count tells what an
        // earlier show already placed, and the switches below only add or remove the difference.
        int btnCount           = ll_btn_container.getChildCount();

        if ( onlyOneButton ) {
            if ( tv_first == null ) {
                KGLog.v("[sdk-log-cms]", "[KGHintView | layoutButtons] ==> not create left button");
            } else {
                // 0个按钮时添加按钮；2个按钮时去掉第二个
                switch ( btnCount ) {
                    case 0:
                        LinearLayout.LayoutParams params_first   = new LinearLayout.LayoutParams(btnWidth, btnHeight);
                        params_first.rightMargin = params_first.leftMargin = btnMarginHor;
                        ll_btn_container.addView(tv_first, params_first);
                        break;
                    // An earlier two-button show left both buttons in place. Removing index 1
                    // drops the second and keeps the first; a count of 1 needs no change.
                    case 2:
                        ll_btn_container.removeViewAt(1);
                        break;
                }
            }
        } else {
            if ( tv_first == null ) {
                KGLog.w("[sdk-log-cms]", "[KGHintView | layoutButton] ==> not create left button");
            } else if ( tv_second == null ) {
                KGLog.w("[sdk-log-cms]", "[KGHintView | layoutButton] ==> not create right button");
            } else {
                // A count of 2 means both buttons are already present. A count of 1 means an
                // earlier one-button show placed only the first, so the second is appended after
                // it.
                switch ( btnCount ) {
                    case 0:
                        LinearLayout.LayoutParams params_first   = new LinearLayout.LayoutParams(btnWidth, btnHeight);
                        params_first.rightMargin = params_first.leftMargin = btnMarginHor;
                        ll_btn_container.addView(tv_first, params_first);

                        LinearLayout.LayoutParams params_second  = new LinearLayout.LayoutParams(btnWidth, btnHeight);
                        params_second.rightMargin = params_second.leftMargin = btnMarginHor;
                        ll_btn_container.addView(tv_second, params_second);
                        break;
                    case 1:
                        LinearLayout.LayoutParams params_second_only = new LinearLayout.LayoutParams(btnWidth, btnHeight);
                        params_second_only.rightMargin = params_second_only.leftMargin = btnMarginHor;
                        ll_btn_container.addView(tv_second, params_second_only);
                        break;
                }
            }
        }


        // INVISIBLE keeps the icon's space in the layout. A later show() without the flag makes
        // the icon visible again.
        if ( hideCloseButton ) {
            // INVISIBLE keeps the icon's space in the layout. A later show() without the flag
            // makes the icon visible again.
            iv_close.setVisibility(View.INVISIBLE);
        } else {
            iv_close.setVisibility(View.VISIBLE);
        }

        // Clearing both flags here makes them one-shot. A later show() without calling the setters
        // again gets two buttons and a visible close icon.
        onlyOneButton  = false;
        hideCloseButton = false;
    }

    private void createFirstButton() {
        // Lazy creation: the first call builds and styles the view, and later calls do nothing. It
        // is not added to any parent until layoutButtons().
        if ( tv_first == null ) {
            tv_first = new TextView(getContext());        //提示框:按钮文本v1
            tv_first.setTextSize(14);
            tv_first.setSingleLine();                 //单行
            tv_first.setTextColor(Color.WHITE);       //白字
            tv_first.setGravity(Gravity.CENTER);      //居中显示
            KGLog.v("[sdk-log-cms]", "[KGHintView | createFirstButton] ==> create first button");
        }
    }

    private void createSecondButton() {
        if ( tv_second == null ) {
            tv_second = new TextView(getContext());     //提示框:按钮文本v2
            tv_second.setTextSize(14);
            tv_second.setSingleLine();                //单行
            tv_second.setTextColor(Color.WHITE);      //白字
            tv_second.setGravity(Gravity.CENTER);     //居中显示
            KGLog.v("[sdk-log-cms]", "[KGHintView | createSecondButton] ==> create second button");
        }
    }

    /**
     * 把View添加到Activity的内容视图中并显示出来
     */
    public void show() {
        // isShowing is set before the deferred add, so a second show() before the posted task runs
        // adds nothing.
        if ( !isShowing ) {
            isShowing = true;
            // Buttons are laid out before the view is attached, so every button setter and flag
            // must be called before show().
            layoutButtons();
            final ViewGroup view = KGTools.getActivityContentView(activity);
            // The addView is posted to the content view's message queue instead of running inline.
            view.post(new Runnable() {
                public void run() {
                    // -1 is MATCH_PARENT for both dimensions, so the overlay covers the whole
                    // content view.
                    view.addView(getRealView(), new ViewGroup.LayoutParams(-1, -1));
                }
            });
        }
    }


    public void close() {
        closeCurrentWindow();
    }

    @Override
    public void closeCurrentWindow() {
        // Cleared before the base close so that show() works again afterwards. The listener
        // receives null because this dialog has no selection to report.
        isShowing = false;
        super.closeCurrentWindow();
        if ( mClosedListener != null ) {
            mClosedListener.onClosed(null);
        }
    }

    @Override
    protected void onDetached() {
        // Hands the activity to KGTools.resetAndRecycle once the base class reports the view as
        // detached.
        KGTools.resetAndRecycle(activity);
    }
}
