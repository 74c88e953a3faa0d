/*
 * Builds the local privacy popup on top of BasePrivacyPopView. The layout is a fixed-size
 * background image, a title, a button row, a countdown text and a scroll area that stacks a
 * message text over a vertical list. Most views align to the background image's id or to each
 * other's ids, so each view is created with an id before the views that refer to it.
 * createCloseButton reads the title's id, so it must run after initView. Both button-background
 * overrides ignore the URL they are given and load bundled assets instead.
 */
package com.lorlabex.privacy.impl.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.privacy.view.BasePrivacyPopView;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public class KGLocalPrivacyPopView extends BasePrivacyPopView {

    @Override
    protected void initView() {
        // The background image is centered and every other view is positioned against its id, so
        // it is created and added first.
        ImageView iv_window = new ImageView(getContext());
        iv_window.setId(VTools.getId());
        iv_window.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp_window = new RelativeLayout.LayoutParams(realSize(608), realSize(370));
        lp_window.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_window, lp_window);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__privacy_bg.png").skipMemoryCache()
                .size(lp_window.width, lp_window.height).into(iv_window);


        // These insets are reused below: top and bottom shrink the usable height, and hor narrows
        // the widths of the countdown, scroll area and list.
        int top = realSize(5);
        int hor = realSize(20);
        int bottom = realSize(10);

        //标题
        tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextColor(Color.rgb(0xe6, 0xd8, 0xbc));
        tv_title.setGravity(Gravity.CENTER);
        int title_height = getTitleHeight();
        // Horizontal padding equal to the title height keeps the centered text clear of both ends,
        // including the close button that createCloseButton later aligns to the title's right
        // edge.
        tv_title.setPadding(title_height, 0, title_height, 0);
        RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(lp_window.width, title_height);
        lp_title.addRule(RelativeLayout.ALIGN_LEFT, iv_window.getId());
        lp_title.addRule(RelativeLayout.ALIGN_TOP, iv_window.getId());
        lp_title.topMargin = realSize(5);
        addView(tv_title, lp_title);


        //按钮
        rl_btns = new RelativeLayout(getContext());
        rl_btns.setId(VTools.getId());
        RelativeLayout.LayoutParams lp_btns = new RelativeLayout.LayoutParams(lp_window.width, realSize(54));
        lp_btns.addRule(RelativeLayout.ALIGN_BOTTOM, iv_window.getId());
        lp_btns.addRule(RelativeLayout.ALIGN_LEFT, iv_window.getId());
        // The margin adds the bottom inset to realSize(10), so the button row sits two such steps
        // above the image's bottom edge.
        lp_btns.bottomMargin = realSize(10) + bottom;
        addView(rl_btns, lp_btns);

        //显示关闭的定时tip
        tv_time = new TextView(getContext());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.CENTER);
        tv_time.setTextColor(Color.WHITE);
        // The width is the window width minus four horizontal insets, narrower than the scroll
        // area, which loses only two.
        RelativeLayout.LayoutParams lp_time = new RelativeLayout.LayoutParams(lp_window.width - hor * 4, realSize(40));
        // Placing this above the button row relies on rl_btns already having its id, which it gets
        // a few lines earlier.
        lp_time.addRule(RelativeLayout.ABOVE, rl_btns.getId());
        lp_time.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_time.bottomMargin = realSize(10);
        addView(tv_time, lp_time);

        ScrollView scrollView = new ScrollView(getContext());
        //滚动条有显示
        scrollView.setVerticalScrollBarEnabled(true);
        //滚动条消失的时间设置为0
        scrollView.setScrollBarFadeDuration(0);
        // setVerticalScrollbarThumbDrawable exists only from Android 10 (API 29), so older devices
        // keep the default thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollView.setVerticalScrollbarThumbDrawable(new ColorDrawable(Color.parseColor("#f0f0eb")));

        }
        // For example, if realSize returned its argument unchanged and the title height were 50,
        // c_height is 370 - 5 - 10 = 355 and height_msg is 355 - 50 - 5 - 0 - 54 - 0 - 20 = 226.
        // The title's bottom margin and the button row's top margin are never set, so they are
        // zero.
        int c_height = lp_window.height - top - bottom;
        int height_msg = c_height - lp_title.height - lp_title.topMargin - lp_title.bottomMargin - lp_btns.height - lp_btns.topMargin - lp_btns.bottomMargin;

        scrollLp = new RelativeLayout.LayoutParams(lp_window.width - hor * 2, height_msg);
        scrollLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The BELOW and ABOVE rules pin the scroll area between the title and the countdown text.
        scrollLp.addRule(RelativeLayout.BELOW, tv_title.getId());
        scrollLp.addRule(RelativeLayout.ABOVE, tv_time.getId());
        addView(scrollView, scrollLp);

        // A ScrollView hosts a single direct child, so the message and the list share this one
        // container.
        RelativeLayout privacyContentLy = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams privacyContentLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.addView(privacyContentLy, privacyContentLp);
        //第一段TextView
        tv_message = new TextView(getContext());
        tv_message.setId(VTools.getId());
        tv_message.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // LinkMovementMethod makes clickable spans in the message text react to taps.
        tv_message.setMovementMethod(LinkMovementMethod.getInstance());
        tv_message.setTextColor(Color.rgb(0xad, 0xa4, 0x93));
        int padding = realSize(20);
        tv_message.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams lp_message = new RelativeLayout.LayoutParams(lp_window.width - hor * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_message.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_message.addRule(RelativeLayout.BELOW, tv_title.getId());
        privacyContentLy.addView(tv_message, lp_message);

        //第二段RecyclerView
        privacyRv = new RecyclerView(getContext());
        privacyRv.setId(VTools.getId());
        // With nested scrolling off and a wrap-content height, the list does not scroll by itself,
        // and the outer ScrollView scrolls the message and list together.
        privacyRv.setNestedScrollingEnabled(false);
        privacyRv.setPadding(padding, 0, padding, 0);
        // Without an item animator, changes to the list's items are applied immediately with no
        // animation.
        privacyRv.setItemAnimator(null);
        privacyRv.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        privacyRv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        RelativeLayout.LayoutParams lpPrivacyRv = new RelativeLayout.LayoutParams(lp_window.width - hor * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpPrivacyRv.addRule(RelativeLayout.BELOW, tv_message.getId());
        lpPrivacyRv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpPrivacyRv.topMargin = realSize(10);
        privacyContentLy.addView(privacyRv, lpPrivacyRv);

    }

    @Override
    protected void createCloseButton() {
        iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp_close = new RelativeLayout.LayoutParams(realSize(40), realSize(40));
        lp_close.addRule(RelativeLayout.ALIGN_TOP, tv_title.getId());
        lp_close.addRule(RelativeLayout.ALIGN_RIGHT, tv_title.getId());
        lp_close.topMargin = realSize(10);
        lp_close.rightMargin = realSize(15);
        addView(iv_close, lp_close);
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png").skipMemoryCache()
                .size(lp_close.width, lp_close.height).into(iv_close);
    }

    @Override
    public KGHintView setFirstBtnBackground(String url) {
        // When windowType is 0 the first button uses the light orange asset, and for any other
        // value it uses the common popup button asset.
        if (windowType == 0) {
            return super.setFirstBtnBackground("android_asset://sdk-privacy-policy/sdk__light_orange_btn.png");
        } else {
            return super.setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png");
        }
    }

    @Override
    public KGHintView setSecondBtnBackground(String url) {
        // The second button always uses the green asset, whatever URL is passed in.
        return super.setSecondBtnBackground("android_asset://sdk-privacy-policy/sdk__green_btn.png");
    }
}
