/*
 * Builds a consent popup from the current activity. It has a dimmed backdrop, a centered panel
 * with a background image, a title, a close icon and a message taken from the KGPrivacy
 * configuration. Below the message are two underlined lines whose text comes from the TERMS_OF_USE
 * and PRIVACY_POLICY entries, followed by disagree and agree buttons. The close icon, both
 * underlined lines and both buttons register this view as their click listener, so one handler in
 * the class hierarchy tells the clicks apart by the view fields assigned here. Sizes pass through
 * the ScaleUtil helpers at the end of the file.
 */
package com.lorlabex.privacy.impl.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.privacy.KGConfig;
import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.privacy.view.AutoSplitTextView;
import com.lorlabex.privacy.view.KGMessagePrivacyPopView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

import org.json.JSONArray;

public class KGMessagePrivacyPopViewImp extends KGMessagePrivacyPopView {

    /**
     * The privacy array and version pass straight to the superclass, which holds them; this class
     * only builds the views.
     */
    public KGMessagePrivacyPopViewImp (JSONArray privacyArray, long version) {
        super(privacyArray, version);
    }

    @Override
    public void initView() {
        // Every view is created with the activity returned by KGTools, and the popup's own
        // background is a named color resource.
        final Activity activity = KGTools.getActivity();
        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__transparent_150"));

        RelativeLayout mainLayout = new RelativeLayout(activity);
        // The panel is sized in scaled units and centered; its background image is loaded as a
        // drawable at exactly the panel's size.
        RelativeLayout.LayoutParams lpMainLayout = new RelativeLayout.LayoutParams(realSize(670), realSize(440));
        lpMainLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mainLayout, lpMainLayout);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__privacy_bg.png").asDrawable()
                .size(lpMainLayout.width, lpMainLayout.height).into(mainLayout);

        int titleHeight = realSize(50);
        TextView titleTv = new TextView(activity);
        titleTv.setId(VTools.getId());
        titleTv.setSingleLine();
        titleTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleTv.setTextColor(Color.rgb(0xe6, 0xd8, 0xbc));
        // Size unit 0 is TypedValue.COMPLEX_UNIT_PX, so every text size in this method is the raw
        // pixel value from realSizeF.
        titleTv.setTextSize(0, realSizeF(28));
        // The title is narrowed by two title heights and shifted right by one title height plus a
        // small step. If realSize returned its argument unchanged, it would be 570 wide starting
        // at x = 53, leaving room for the close icon on the right.
        RelativeLayout.LayoutParams lpTitleTv = new RelativeLayout.LayoutParams(lpMainLayout.width - titleHeight - titleHeight, titleHeight);
        lpTitleTv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpTitleTv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpTitleTv.topMargin = realSize(15);
        lpTitleTv.leftMargin = realSize(3) + titleHeight;
        mainLayout.addView(titleTv, lpTitleTv);
        titleTv.setText(UIUtil.getString(activity, "kg_privacy_police_jp_privacy_title"));

        mCloseIv = new ImageView(activity);
        mCloseIv.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lpCloseIv = new RelativeLayout.LayoutParams(realSize(40), realSize(40));
        lpCloseIv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpCloseIv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpCloseIv.topMargin = realSize(20);
        lpCloseIv.rightMargin = realSize(20);
        mainLayout.addView(mCloseIv, lpCloseIv);
        // Clicks on the close icon go to this view's handler.
        mCloseIv.setOnClickListener(this);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__pop_close.png").into(mCloseIv);

        int padding = 0;
        // The message box has a fixed 540 by 130 scaled size, so a longer tipMessage is bounded by
        // that box.
        final TextView messageTv = new AutoSplitTextView(activity);
        messageTv.setId(VTools.getId());
        messageTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        messageTv.setTextSize(0, realSizeF(19));
        messageTv.setTextColor(Color.parseColor("#CBC1AD"));
        messageTv.setPadding(padding, 0, padding, 0);
        RelativeLayout.LayoutParams lpMessage = new RelativeLayout.LayoutParams(realSize(540), realSize(130));
        lpMessage.addRule(RelativeLayout.BELOW, titleTv.getId());
        lpMessage.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpMessage.topMargin = realSize(40);
        mainLayout.addView(messageTv, lpMessage);
        // The configuration is read from the KGPrivacy singleton. The same object supplies both
        // privacy entries used below.
        KGConfig mConfig = KGPrivacy.getInstance().mConfig;
        messageTv.setText(mConfig.tipMessage);

        int privacyColor = Color.parseColor("#EFAD6C");
        mUsePrivacy = new TextView(activity);
        mUsePrivacy.setId(VTools.getId());
        mUsePrivacy.setGravity(Gravity.CENTER_HORIZONTAL);
        mUsePrivacy.setTextSize(0, realSizeF(22));
        mUsePrivacy.setTextColor(privacyColor);
        RelativeLayout.LayoutParams usePrivacyLp = new RelativeLayout.LayoutParams(lpMessage.width, realSize(30));
        usePrivacyLp.addRule(RelativeLayout.BELOW, messageTv.getId());
        usePrivacyLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        usePrivacyLp.topMargin = realSize(15);
        mainLayout.addView(mUsePrivacy, usePrivacyLp);

        // The entry's value becomes the label text, and an UnderlineSpan covers it from index 0 to
        // its full length.
        PrivacyBean privacyBean = mConfig.getPrivacyBean("TERMS_OF_USE");
        SpannableString usePrivacySpan = new SpannableString(privacyBean.getValue());
        UnderlineSpan spanPrivacyUnderline1 = new UnderlineSpan();
        usePrivacySpan.setSpan(spanPrivacyUnderline1, 0, usePrivacySpan.length(), 0);
        mUsePrivacy.setText(usePrivacySpan);
        mUsePrivacy.setOnClickListener(this);

        mPrivacyAgreement = new TextView(activity);
        mPrivacyAgreement.setGravity(Gravity.CENTER_HORIZONTAL);
        mPrivacyAgreement.setTextSize(0, realSizeF(22));
        mPrivacyAgreement.setTextColor(privacyColor);
        RelativeLayout.LayoutParams privacyLp = new RelativeLayout.LayoutParams(lpMessage.width, realSize(30));
        // This line is placed below mUsePrivacy by id, which is why mUsePrivacy gets an id before
        // this. This view itself needs none, because nothing is aligned to it.
        privacyLp.addRule(RelativeLayout.BELOW, mUsePrivacy.getId());
        privacyLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        privacyLp.topMargin = realSize(15);
        mainLayout.addView(mPrivacyAgreement, privacyLp);

        PrivacyBean privacyBean2 = mConfig.getPrivacyBean("PRIVACY_POLICY");
        SpannableString privacySpan = new SpannableString(privacyBean2.getValue());
        UnderlineSpan spanPrivacyUnderline = new UnderlineSpan();
        privacySpan.setSpan(spanPrivacyUnderline, 0, privacySpan.length(), 0);
        mPrivacyAgreement.setText(privacySpan);
        mPrivacyAgreement.setOnClickListener(this);

        // buttonAlign insets the two buttons equally from the left and right edges. Both buttons
        // end up realSize(20) from the bottom, one through buttonBottom and one through a literal.
        int buttonAlign = realSize(70);
        int buttonBottom = realSize(20);
        RelativeLayout.LayoutParams lpToGame = new RelativeLayout.LayoutParams(realSize(240), realSize(60));
        lpToGame.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpToGame.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpToGame.bottomMargin = realSize(20);
        lpToGame.leftMargin = buttonAlign;
        mDisagreeTv = new TextView(activity);
        mDisagreeTv.setId(VTools.getId());
        mDisagreeTv.setSingleLine();
        mDisagreeTv.setTextSize(0, realSizeF(28));
        mDisagreeTv.setTextColor(Color.rgb(235, 229, 217));
        mDisagreeTv.setGravity(Gravity.CENTER);
        mDisagreeTv.setPadding(0, 0, 0, realSize(2));
        mainLayout.addView(mDisagreeTv, lpToGame);
        mDisagreeTv.setOnClickListener(this);
        mDisagreeTv.setText(UIUtil.getString(activity, "kg_privacy_police_jp_disagree"));

        // The asset is turned into a stretchable drawable at the current scale. Each div pair
        // marks the middle of an axis: for a width of 240 getDivX returns {119, 120}, and getDivY
        // does the same for the height.
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__light_orange_btn.png")
                .asDrawable().transformDrawable(new TransformTo9Patch(ScaleUtil.INSTANCE().currentScale()) {
            @Override
            public int[] getDivX(int width) {
                return new int[]{width / 2 - 1, width / 2};
            }

            @Override
            public int[] getDivY(int height) {
                return new int[]{height / 2 - 1, height / 2};
            }
        }).into(mDisagreeTv);

        mAgreeTv = new TextView(activity);
        mAgreeTv.setId(VTools.getId());
        mAgreeTv.setSingleLine();
        mAgreeTv.setGravity(Gravity.CENTER);
        mAgreeTv.setPadding(0, 0, 0, realSize(2));
        mAgreeTv.setTextSize(0, realSizeF(28));
        mAgreeTv.setTextColor(Color.rgb(235, 229, 217));
        RelativeLayout.LayoutParams lpAgreeTv = new RelativeLayout.LayoutParams(realSize(240), realSize(60));
        lpAgreeTv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpAgreeTv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpAgreeTv.rightMargin = buttonAlign;
        lpAgreeTv.bottomMargin = buttonBottom;
        mainLayout.addView(mAgreeTv, lpAgreeTv);
        mAgreeTv.setOnClickListener(this);
        mAgreeTv.setText(UIUtil.getString(activity, "kg_privacy_police_jp_agree"));

        // Same middle-split transform as the disagree button, applied to the green asset for the
        // agree button.
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__green_btn.png")
                .asDrawable().transformDrawable(new TransformTo9Patch(ScaleUtil.INSTANCE().currentScale()) {
            @Override
            public int[] getDivX(int width) {
                return new int[]{width / 2 - 1, width / 2};
            }

            @Override
            public int[] getDivY(int height) {
                return new int[]{height / 2 - 1, height / 2};
            }
        }).into(mAgreeTv);
    }

    /**
     * Both helpers delegate to the ScaleUtil singleton: realSize gives int pixel sizes for layout,
     * and realSizeF gives float sizes for text.
     */
    private int realSize (float size) {
        return ScaleUtil.INSTANCE().realSize(size);
    }

    private float realSizeF (float size) {
        return ScaleUtil.INSTANCE().realSizeF(size);
    }

}
