/*
 * Builds a full-screen dimmed overlay with a centered panel, a fixed title and a horizontal strip
 * of tappable payment-channel tiles. The constructor lays out the backdrop, panel image, title and
 * an empty strip; setPayChannel then fills the strip, and show hands the view to KGTools for
 * display. Every pixel size is a design value multiplied by SCALE through realSize or realSizeF,
 * so SCALE has to be fixed before any size is computed. Tapping a tile reports its channel key to
 * the listener from setOnClickItemListener, while tapping anywhere else closes the window.
 */
package com.lorlabex.common.view.impl;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.R;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.util.List;

public class KGPayChannelView extends KGViewGroup implements ICalRealScale {

    /**
     * Multiplier from design units to pixels, fixed in the constructor and read by every size
     * helper.
     */
    private float SCALE;
    private final LinearLayout ll_pay_channel;
    private OnKGViewClosedListener mListener;


    public KGPayChannelView() {
        this(0f);
    }

    public KGPayChannelView(float scale) {
        super(KGTools.getActivity());
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_180"));

        // A scale of 0 means none was given, so it is derived from the 1136x640 reference in
        // calculateScale; this must run before the realSize calls below, which would otherwise
        // multiply by 0.
        SCALE = scale == 0f ? calculateScale() : scale;
        final int w_window_bg = realSize(580),
                h_window_bg = realSize(349);

        ImageView iv_window_bg = new ImageView(getContext());
        iv_window_bg.setId(VTools.getId());
        iv_window_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp_window_bg = new RelativeLayout.LayoutParams(w_window_bg, h_window_bg);
        lp_window_bg.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_window_bg, lp_window_bg);

        final int h_title = realSize(60);
        TextView tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        int p_top = realSize(10), p_bottom = realSize(10);
        tv_title.setPadding(realSize(15), p_top, realSize(15), p_bottom);
        tv_title.setSingleLine();
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28f));
        tv_title.setTextColor(Color.rgb(0xfb, 0xd7, 0x9b));
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setIncludeFontPadding(false);
        tv_title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/CALIST.TTF"));
        tv_title.setShadowLayer(0.5f, 0.5f, realSizeF(2f), Color.argb(0x7f, 0, 0, 0));
        RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(w_window_bg, h_title);
        lp_title.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_title.addRule(RelativeLayout.ALIGN_TOP, iv_window_bg.getId());


        // At scale 1 the strip is 156*2 + 30*4 = 432 wide, room for two tiles with a 30 margin on
        // each side, and 349 - 60 - 7 = 282 high.
        int margin = realSize(30),
                h_channel_view = h_window_bg - h_title - realSize(7),
                w_channel_view = realSize(156) * 2 + margin * 4;

        ll_pay_channel = new LinearLayout(getContext());
        ll_pay_channel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp_pay_channel = new RelativeLayout.LayoutParams(w_channel_view, h_channel_view);
        lp_pay_channel.addRule(RelativeLayout.BELOW, tv_title.getId());
        lp_pay_channel.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // A negative margin of half the title height (30 at scale 1) pulls the strip up so it
        // overlaps the lower half of the title row.
        lp_pay_channel.topMargin = -(lp_title.height / 2);
        addView(ll_pay_channel, lp_pay_channel);

        // The strip background is stretched as a nine-patch whose stretchable band is the single
        // middle pixel row and column, e.g. 50 to 51 for a 100-pixel-wide image, so its edges keep
        // their shape at any size.
        ImgLoader.load("android_asset://kg-common-view/sdk__pay_channel_bg.png").asDrawable().transformDrawable(new TransformTo9Patch(SCALE) {
            @Override
            public int[] getDivX(int w) {
                return new int[] {
                        w / 2,
                        w / 2 + 1
                };
            }

            @Override
            public int[] getDivY(int h) {
                return new int[] {
                        h / 2,
                        h / 2 + 1
                };
            }
        }).size(w_channel_view, h_channel_view).into(ll_pay_channel);

        // The title is added after the strip so it is drawn above the overlapping strip; the
        // strip's BELOW rule only needs the title's id, which RelativeLayout resolves at layout
        // time.
        addView(tv_title, lp_title);
        tv_title.setText("选择支付方式");

        // Taps that no tile consumes reach this root listener and dismiss the overlay.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    /**
     * Adds a tile for each recognised key, wechat first and then alipay whatever the list order;
     * other keys are ignored, and calling this again appends more tiles.
     */
    public KGPayChannelView setPayChannel(List<String> payChannel) {
        int margin = realSize(30);
        if (payChannel.contains("wechat")) {
            addChannelView(margin, "android_asset://kg-common-view/sdk__pay_channel_wechat.png", R.string.kg_cms__wechat_zh, "wechat");
        }
        if (payChannel.contains("alipay")) {
            addChannelView(margin, "android_asset://kg-common-view/sdk__pay_channel_alipay.png", R.string.kg_cms__alipay, "alipay");
        }
        return this;
    }

    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[] {1136,640});
    }

    @Override
    public float currentScale() {
        return SCALE;
    }

    @Override
    public int realSize(float v) {
        // Truncates toward zero, so at scale 0.5 a size of 349 becomes 174.
        return (int) (SCALE * v);
    }

    @Override
    public float realSizeF(float v) {
        return (SCALE * v);
    }

    /**
     * Each tile is a vertical column with a background image, a 92x96 icon and a label as wide as
     * the icon, all scaled by SCALE; the margin is applied on both sides of the tile.
     */
    private void addChannelView(int margin, String assetPath, int stringId, final String payChannel) {
        LinearLayout ll_channel_bg = new LinearLayout(getContext());
        ll_channel_bg.setOrientation(LinearLayout.VERTICAL);
        ll_channel_bg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp_channel_bg = new LinearLayout.LayoutParams(realSize(156), realSize(147));
        lp_channel_bg.rightMargin = margin;
        lp_channel_bg.leftMargin = margin;

        ll_pay_channel.addView(ll_channel_bg, lp_channel_bg);
        ImgLoader.load("android_asset://kg-common-view/sdk__pay_channel_item_bg.png").size(lp_channel_bg.width, lp_channel_bg.height).asDrawable().into(ll_channel_bg);

        ImageView iv_channel = new ImageView(getContext());
        iv_channel.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp_channel = new RelativeLayout.LayoutParams(realSize(92), realSize(96));

        ll_channel_bg.addView(iv_channel, lp_channel);
        ImgLoader.load(assetPath).size(lp_channel.width, lp_channel.height).into(iv_channel);


        TextView tv_channel = new TextView(getContext());
        tv_channel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tv_channel.setTextColor(Color.WHITE);
        tv_channel.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(20f));
        tv_channel.setSingleLine();
        int padding = realSize(2);
        tv_channel.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams lp_channel_text = new RelativeLayout.LayoutParams(lp_channel.width, realSize(30));
        ll_channel_bg.addView(tv_channel, lp_channel_text);

        String value = UIUtil.getString(getContext(), stringId);
        // The label text is shrunk as needed to fit the label box, 92x30 at scale 1.
        TvUtil.autoFitText(tv_channel, value, lp_channel_text.width, lp_channel_text.height);

        ll_channel_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tile tap only reports the key; the overlay stays up unless the listener closes
                // it, and with no listener the tap does nothing.
                if (mListener != null) {
                    mListener.onClosed(payChannel);
                }
            }
        });
    }

    public KGPayChannelView setOnClickItemListener(OnKGViewClosedListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        KGTools.showKGView(this);
    }

    @Override
    protected void onDetached() {
        // Clears every image in the loader's shared memory cache, not just this view's, once the
        // overlay is detached.
        ImgLoader.getCache().clearAllMemoryCache();
    }
}
