/*
 * Shows a modal payment-channel picker: a translucent overlay with a titled panel that holds one
 * tappable tile per supported channel from the KGCMS config. The constructor builds everything at
 * once. It adds a tile only for "wechat" and "alipay" entries of supportPayChannel, in list order.
 * Tapping a tile plays a short scale pulse, passes the chosen channel string to mClosedListener,
 * then closes the view 200 ms later. The close icon closes the view without notifying the
 * listener.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.R;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.util.List;

public class KGPayChannelView extends KGViewGroup {

    private LinearLayout ll_icon_panel;
    private Activity activity;
    private OnKGViewClosedListener mClosedListener;

    public KGPayChannelView(Activity activity) {
        super(activity);
        this.activity = activity;

        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__translucent"));

        int titleHeight = UIUtil.dp2px(activity, 40);    //标题高度
        int marginVer   = UIUtil.dp2px(activity, 50);    //Margin
        int marginHor   = UIUtil.dp2px(activity, 35);
        int iconContainerSize = UIUtil.dp2px(activity, 90);     //通道容器尺寸
        int iconSize = UIUtil.dp2px(activity, 50);     //图标尺寸

        // Room for two tiles, each with left and right margins (4 × marginHor), plus two spare
        // margins: 2 × 90 + 6 × 35 = 390 dp wide. The width is sized for two tiles.
        int panelWidth  = iconContainerSize * 2 + marginHor * 6;               //信息宽度
        // One tile plus its top and bottom margins, the 40 dp title and one spare marginVer: 90 +
        // 3 × 50 + 40 = 280 dp high.
        int panelHeight = iconContainerSize + marginVer * 3 + titleHeight;   //信息高度

        // 信息面板
        ll_icon_panel = new LinearLayout(activity);
        ll_icon_panel.setId(UIUtil.getId(activity, "kg_tools__message_panel"));    //设置Id
        ll_icon_panel.setOrientation(LinearLayout.HORIZONTAL);    //设置方向->x
        ll_icon_panel.setGravity(Gravity.CENTER);                 //设置控件内的内容显示->居中
        RelativeLayout.LayoutParams params_icon_panel = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
        params_icon_panel.addRule(RelativeLayout.CENTER_IN_PARENT);    //设置布局规则->中间
        addView(ll_icon_panel, params_icon_panel);
        ll_icon_panel.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_bg"));

        TextView tv_title = new TextView(activity);
        tv_title.setBackgroundDrawable(null);     //设置背景为空
        tv_title.setTextColor(Color.WHITE);       //设置字体颜色
        tv_title.setTextSize(14);
        tv_title.setEllipsize(TextUtils.TruncateAt.END);
        tv_title.setGravity(Gravity.CENTER);      //文本显示->居中
        tv_title.setSingleLine();             //设置单行
        RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(panelWidth, titleHeight);
        params_title.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_title.addRule(RelativeLayout.ALIGN_TOP, ll_icon_panel.getId());
        addView(tv_title, params_title);
        tv_title.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__popup_title_bg"));
        tv_title.setText(R.string.kg_cms__pay_channel_title);

        //处理关闭按钮
        ImageView iv_close = new ImageView(activity);
        int cusPad = UIUtil.dp2px(activity, 1);
        iv_close.setPadding(cusPad, cusPad, cusPad, cusPad);
        iv_close.setBackgroundDrawable(null);       //背景->透明
        RelativeLayout.LayoutParams params_close = new RelativeLayout.LayoutParams(titleHeight, titleHeight);
        // The icon takes the title's height and sits at the panel's top-right corner, over the
        // title strip.
        params_close.addRule(RelativeLayout.ALIGN_TOP, ll_icon_panel.getId());        //设置重叠对齐
        params_close.addRule(RelativeLayout.ALIGN_RIGHT, ll_icon_panel.getId());
        params_close.rightMargin = cusPad;
        addView(iv_close, params_close);
        iv_close.setImageResource(UIUtil.getDrawableId(activity, "kg_cms__btn_popup_close"));
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the inherited close, which this class does not override. Dismissing with
                // the icon therefore never calls mClosedListener and reports no channel.
                closeCurrentWindow();
            }
        });

        // Read once here to build the tiles. clickItem() reads the same list again to map a tapped
        // tile back to its channel string.
        List<String> list = KGCMS.getInstance().getConfig().supportPayChannel;

        for (int i = 0; i < list.size(); i++) {
            String channel = list.get(i);

            // Any entry other than these two strings produces no tile and is skipped.
            if ("wechat".equals(channel)) {
                addChannelView(iconContainerSize, iconSize, marginHor, marginVer, "kg_cms__wechat", R.string.kg_cms__wechat_zh);

            } else if ("alipay".equals(channel)) {
                addChannelView(iconContainerSize, iconSize, marginHor, marginVer, "kg_cms__alipay", R.string.kg_cms__alipay);
            }
        }
    }

    private void addChannelView(int iconContainerSize, int iconSize, int marginHor, int marginVer, String iconName, int tvResid) {
        LinearLayout ll_channel = new LinearLayout(activity);
        ll_channel.setOrientation(LinearLayout.VERTICAL);    //方向->y
        ll_channel.setGravity(Gravity.CENTER);               //设置内容显示 -> 居中
        LinearLayout.LayoutParams params_channel = new LinearLayout.LayoutParams(iconContainerSize, iconContainerSize); //设置通道图标布局
        // Each tile carries its own margins on all sides, which the panel size in the constructor
        // accounts for.
        params_channel.rightMargin = params_channel.leftMargin = marginHor; //设置图标水平间距
        params_channel.bottomMargin = params_channel.topMargin = marginVer;    //设置图标上下间距
        ll_icon_panel.addView(ll_channel, params_channel);
        ll_channel.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__icon_pay_channel_bg"));

        ImageView iv_channel = new ImageView(activity);
        iv_channel.setBackgroundDrawable(null);
        iv_channel.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ll_channel.addView(iv_channel, new LinearLayout.LayoutParams(iconSize, iconSize));   //添加到通道图标
        iv_channel.setImageResource(UIUtil.getDrawableId(activity, iconName));

        TextView tv_channel = new TextView(activity);
        tv_channel.setTextColor(Color.WHITE);
        tv_channel.setTextSize(12);    //设置字号
        tv_channel.setText(tvResid);
        tv_channel.setSingleLine();    //设置单行
        ll_channel.addView(tv_channel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ll_channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickItem(v);
            }
        });
    }

    private void clickItem(View v) {
        v.clearAnimation();
        // Grows the tile to 105% around its centre for 100 ms. With fillAfter set to false, it
        // returns to its normal size when the pulse ends.
        Animation scaleAnim = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(100);
        scaleAnim.setFillAfter(false);
        v.startAnimation(scaleAnim);

        if ( mClosedListener != null ) {
            int index = -1;
            // The tile's position among the panel's children is used as the index into
            // supportPayChannel. This relies on the order in which the constructor appended the
            // tiles.
            for (int i = 0; i < ll_icon_panel.getChildCount(); i++) {
                if ( ll_icon_panel.getChildAt(i) == v ) {
                    index = i;
                    break;
                }
            }
            // index stays -1 only if v is not a child of the panel, and then nothing is reported.
            if ( index >= 0 ) {
                mClosedListener.onClosed(KGCMS.getInstance().getConfig().supportPayChannel.get(index));
            }
        }
        // The close waits 200 ms so the 100 ms pulse can play before the view is removed. By then
        // the listener has already been called.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                closeCurrentWindow();
            }
        }, 200);
    }

    public KGPayChannelView setOnKGViewClosedListener(OnKGViewClosedListener l) {
        mClosedListener = l;
        return this;
    }

}
