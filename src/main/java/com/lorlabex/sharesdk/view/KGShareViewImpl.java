/*
 * Builds a share panel anchored to the bottom of the screen, with one icon per share channel and
 * an optional intro line followed by reward text. Attaching the view triggers the layout build,
 * and initView sets whether a tap on the backdrop closes the window, based on the click_close
 * entry of shareInfo. Clicking an icon finds its channel from the icon's child index and calls
 * that channel's social share. The share result is passed to the KGShareSDK callback as JSON.
 * Design sizes are converted to pixels through realSize.
 */
package com.lorlabex.sharesdk.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.sharesdk.BaseSocial;
import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.sharesdk.KGShareView;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

import java.util.Map;

import org.json.JSONArray;

public final class KGShareViewImpl extends KGShareView {
    private final int mItemColumn;

    private JSONArray shareChannels;
    private Map<String, Object> shareInfo;
    
    
    public KGShareViewImpl(Activity activity, JSONArray shareChannels, Map<String, Object> shareInfo) {
        super(activity);
        // Fewer than 5 channels give 4 columns; otherwise there is one column per channel. The
        // column count is therefore never below the channel count. For example, 3 channels give 4
        // columns with one cell left empty, and 6 channels give 6 columns.
        this.mItemColumn = shareChannels.length() < 5 ? 4 : shareChannels.length();
        this.shareChannels = shareChannels;
        this.shareInfo = shareInfo;
    }

    @Override
    public float calculateScale() {
        // The scale factor comes from UIUtil using the reference pair 1280 by 720.
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        createSharePopupView();
    }

    @Override
    protected void initView() {
        // When click_close converts to 1, a tap on the backdrop closes the window. Any other value
        // makes the window non-cancelable and leaves the backdrop with no listener and not
        // clickable.
        if (NumberUtil.toInt(String.valueOf(shareInfo.get("click_close"))) == 1) {
            setCancelable(true);
            setBackground(null);
            setOnClickListener(v -> closeCurrentWindow());
        }
        else {
            setCancelable(false);
            setBackground(null);
            setOnClickListener(null);
            setClickable(false);
        }
    }

    @Override
    public void closeCurrentWindow() {
        // Posted so the work runs on the view's thread after pending layout messages. The 200 ms
        // slide-down by the view's own height is started, and the view is then removed in the same
        // step, but only while its parent is a ViewGroup.
        post(() -> {
            ViewParent parent = getParent();
            if(parent instanceof  ViewGroup)
            {
                Animation animation = new TranslateAnimation(0, 0, 0, getHeight());
                animation.setDuration(200);
                animation.setRepeatCount(0);
                animation.setFillAfter(false);
                getRealView().startAnimation(animation);
                ((ViewGroup)parent).removeView(getRealView());
            }
        });
    }

    private void createSharePopupView() {
        // The null check avoids String.valueOf turning a missing intro into the text "null".
        String intro = (shareInfo.get("intro") == null) ? null : String.valueOf(shareInfo.get("intro"));

        // With no intro the text row takes no height, so the panel is only as tall as the icon
        // rows.
        int textHeight = TextUtils.isEmpty(intro) ? 0 : realSize(80.0f);

        int width = realSize(750.0f);
        int itemHeight = realSize(140.0f);
        // Wide rows shrink the cells. In design units, 6 columns give 750 / 6 = 125, which is
        // below 140, so the icon stays 100 with 12 on each side.
        int itemWidth = Math.min(realSize(140.0f), width / mItemColumn);
        int iconSize = Math.min(realSize(100.0f), itemWidth);
        // Centers the icon in its cell; in design units, up to five columns give (140 - 100) / 2 =
        // 20 on each side.
        int iconPaddingHor = (itemWidth - iconSize) / 2;
        int iconPaddingVer = (itemHeight - iconSize) / 2;

        // Because mItemColumn is never below the channel count, the division always yields 0, so
        // lineCount is 1 and the panel height is one icon row plus the text height.
        int lineCount = shareChannels.length() / (mItemColumn + 1) + 1;
        int popViewHeight = itemHeight * lineCount + textHeight;
        LinearLayout pop_view = new LinearLayout(getContext());
        pop_view.setOrientation(LinearLayout.VERTICAL);
        pop_view.setGravity(Gravity.CENTER_HORIZONTAL);
        pop_view.setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
        RelativeLayout.LayoutParams lp_pop_view = new RelativeLayout.LayoutParams(width, popViewHeight);
        lp_pop_view.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_pop_view.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        addView(pop_view, lp_pop_view);
        // Giving the panel its own click listener makes it consume taps, so they do not reach the
        // backdrop's close listener set in initView.
        pop_view.setOnClickListener(getIgnoreClickListener());

        RelativeLayout item_parent = new RelativeLayout(getContext());
        // Only icons are added to this container, in channel order, which handleClickItemView
        // relies on to map a child index back to a channel.
        pop_view.addView(item_parent, new LinearLayout.LayoutParams(mItemColumn * itemWidth, itemHeight * lineCount));
        for (int i = 0; i < shareChannels.length(); i++) {
            View item = createItemView(i, iconPaddingHor, iconPaddingVer, itemWidth, itemHeight);
            item_parent.addView(item);
        }

        if (!TextUtils.isEmpty(intro)) {
            LinearLayout ll_text_parent = new LinearLayout(getContext());
            ll_text_parent.setOrientation(LinearLayout.HORIZONTAL);
            ll_text_parent.setGravity(Gravity.START);
            RelativeLayout.LayoutParams lp_text_parent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, textHeight);
            lp_text_parent.addRule(RelativeLayout.CENTER_IN_PARENT);
            pop_view.addView(ll_text_parent, lp_text_parent);

            TextView tv_desc = new TextView(getContext());
            tv_desc.setGravity(Gravity.CENTER_VERTICAL);
            tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(25));
            tv_desc.setTextColor(0xFFFFFFFF);
            tv_desc.setSingleLine();
            ll_text_parent.addView(tv_desc, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, textHeight));
            tv_desc.setText(intro);

            // The reward row appears only when there is an intro; a capsule image square of
            // textHeight precedes the green reward text.
            String reward = (shareInfo.get("reward") == null) ? null : String.valueOf(shareInfo.get("reward"));
            if (!TextUtils.isEmpty(reward)) {
                ImageView iv_capsule = new ImageView(getContext());
                int padding = realSize(5.0f);
                iv_capsule.setPadding(padding, padding, padding, padding);
                iv_capsule.setScaleType(ImageView.ScaleType.FIT_XY);
                ll_text_parent.addView(iv_capsule, new LinearLayout.LayoutParams(textHeight, textHeight));
                ImgLoader.load("android_asset://kg-share/sdk__capsule.png").asBitmap().skipMemoryCache().size(textHeight).into(iv_capsule);

                TextView iv_reward = new TextView(getContext());
                iv_reward.setGravity(Gravity.CENTER_VERTICAL);
                iv_reward.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(25));
                iv_reward.setTextColor(0xFF00FF00);
                iv_reward.setSingleLine();
                ll_text_parent.addView(iv_reward, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, textHeight));
                iv_reward.setText(reward);
            }
        }
    }

    private View createItemView(int index, int horMargin, int verMargin, int itemWidth, int itemHeight) {
        ImageView item = new ImageView(getContext());
        item.setScaleType(ImageView.ScaleType.FIT_XY);
        // The cell minus the margin on both sides leaves exactly iconSize in each direction. The
        // row offset from index / mItemColumn is always 0 here, so every icon shares the first
        // row.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth - horMargin * 2, itemHeight - verMargin * 2);
        params.leftMargin = itemWidth * index + horMargin;
        params.rightMargin = verMargin;
        params.topMargin = (index / mItemColumn) * itemHeight + verMargin;
        params.bottomMargin = verMargin;
        item.setLayoutParams(params);
        // The image request uses the full cell size, while the layout params limit the view to the
        // icon size.
        ImgLoader.load(findIconPath(shareChannels.optString(index))).asBitmap().skipMemoryCache().size(itemWidth, itemHeight).into(item);
        item.setOnClickListener(v -> {
            handleClickItemView(v);
            if (NumberUtil.toInt(String.valueOf(shareInfo.get("click_close"))) == 1) {
                closeCurrentWindow();
            }
        });
        return item;
    }

    /**
     * Matches six channel names without regard to case; any other name gives null.
     */
    private String findIconPath(String name) {
        if ("facebook".equalsIgnoreCase(name)) {
            return "android_asset://kg-share/sdk__facebook.png";
        }
        else if ("instagram".equalsIgnoreCase(name)) {
            return "android_asset://kg-share/sdk__instagram.png";
        }
        else if ("vk".equalsIgnoreCase(name)) {
            return "android_asset://kg-share/sdk__vk.png";
        }
        else if ("discord".equalsIgnoreCase(name)) {
            return "android_asset://kg-share/sdk__discord.png";
        }
        else if ("kakaostory".equalsIgnoreCase(name)) {
            return "android_asset://kg-share/sdk__kakaostory.png";
        }
        else if ("twitter".equalsIgnoreCase(name)) {
            return "android_asset://kg-share/sdk__twitter.png";
        }

        return null;
    }

    private void handleClickItemView(View v) {
        try {
            // The clicked icon's position among its siblings equals its channel index. Any
            // exception from the lookup or from the share call is logged as a warning, and the
            // click then has no other effect.
            ViewGroup parent = (ViewGroup)v.getParent();
            int indexOfChild = parent.indexOfChild(v);
            String shareChannel = shareChannels.optString(indexOfChild);

            BaseSocial social = KGShareSDK.getInstance().getSocialInstance(shareChannel);
            // Each result is turned into JSON by buildShareResultJson and passed to whichever
            // callback KGShareSDK holds at that time.
            social.share(shareInfo, (platform, code) -> KGShareSDK.getInstance().getCallback().onShareSDKCallback(KGShareSDK.buildShareResultJson(platform, code)));
            KGLog.i_F("[sdk-log-shareSdk]", "[KGShareViewImpl|handleClickItemView]==> click share to {0}, infos: {1}", shareChannel, shareInfo);
        } catch (Exception e) {
            KGLog.w("[sdk-log-shareSdk]", "[KGShareViewImpl|handleClickItemView]==> share failed", e);
        }
    }

}
