/*
 * Builds a password login screen entirely in code as a RelativeLayout, stacking the header tip,
 * account and password inputs, forgot-password link, login button, an "OR" divider, optional
 * alternate login icons and an agreement area, each placed BELOW the view before it. init reads
 * the starting agreement state from FPAccountSDK's fpInfo, and every checkbox toggle writes the
 * result back there. The text watchers and the checkbox handlers all funnel into
 * refreshNextOnClick, which restyles the login button from the agreement flag and the two input
 * texts. Taps on the login button, the alternate icons and the toolbar close button are forwarded
 * to the host through OnPwdLoginListener.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.utils.FPDialog;
import com.obterex.sdk.account.utils.FPHelper;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.widget.ButtonView;
import com.obterex.sdk.account.view.widget.OnToolbarListener;
import com.obterex.sdk.account.view.widget.ShadowViewCard;
import com.obterex.sdk.account.view.widget.ToolbarView;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout is fixed at construction; the host only attaches a listener and may call
 * stopButtonAnimation, so every child view and click handler is created inside init.
 */
public class PwdLoginView extends RelativeLayout {

    /**
     * Single gate for login: the button click refuses to continue while this is false. In the
     * Korea layout it is recomputed as the AND of the three isKr flags below, otherwise it is
     * toggled directly by the one checkbox.
     */
    private boolean isChecked = false;
    /**
     * True while the password is shown in plain text; flipped by the eye icon.
     */
    private boolean isEye = false;
    /**
     * Korea-only checkbox states; init sets all three equal to isChecked, so they start either all
     * ticked or all clear.
     */
    private boolean isKrCheckedPrivacy = false;
    private boolean isKrCheckedUser = false;
    private boolean isKrCheckedAge = false;
    /**
     * Kept as a field because refreshNextOnClick and stopButtonAnimation reach it after init
     * returns.
     */
    private ButtonView nextView;
    private EditText etUser, etPass;
    /**
     * Every pixel size and margin in this view goes through this adapter's realSize/realSizeF
     * rather than being used raw.
     */
    FunSizeAdapter funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
    /**
     * May be null until setOnPwdLoginListener is called; every callback in this class checks it
     * before use.
     */
    private OnPwdLoginListener onPwdLoginListener;

    /**
     * Builds the whole view hierarchy immediately; bindSupportTypeList may be null and is then
     * treated as empty.
     */
    public PwdLoginView(Context context, List<Integer> bindSupportTypeList) {
        super(context);
        init(context, bindSupportTypeList);
    }

    /**
     * The order of construction matters: each view gets its generated id before a later sibling's
     * BELOW rule references it, and etUser, etPass and nextView all exist before the text watchers
     * that call refreshNextOnClick are attached.
     */
    public void init(Context context, List<Integer> bindSupportTypeList) {
        // Starts from the value stored in fpInfo, which the refresh*CheckedView methods update, so
        // a view built later opens with the box state the user last left.
        isChecked = FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree;
        if (isChecked) {
            isKrCheckedPrivacy = true;
            isKrCheckedUser = true;
            isKrCheckedAge = true;
        } else {
            isKrCheckedPrivacy = false;
            isKrCheckedUser = false;
            isKrCheckedAge = false;
        }
        // 初始化自身属性
        this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // 初始化背景并添加至自身
        View vBg = new View(context);
        // Ids come from FunResUtil.generateViewId so the RelativeLayout rules below can address
        // siblings.
        vBg.setId(FunResUtil.generateViewId());
        vBg.setBackgroundColor(Color.parseColor("#FFF2F2F2"));
        ViewGroup.LayoutParams lpBg = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(vBg, lpBg);

        // 初始化 ToolBar 并添加至自身
        ToolbarView toolBar = new ToolbarView(context, FunResUtil.getString("fp_account_ui__login_pwd"), funSizeAdapter, false);
        toolBar.setId(FunResUtil.generateViewId());
        // Closing the toolbar is forwarded to the host through OnToolbarListener.onToolbarClosed,
        // which OnPwdLoginListener inherits.
        toolBar.setOnClosedListener(view -> {
            if (onPwdLoginListener != null) {
                onPwdLoginListener.onToolbarClosed();
            }

        });
        this.addView(toolBar);

        LayoutParams lpTipsLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTipsLayout.addRule(CENTER_HORIZONTAL);
        lpTipsLayout.addRule(RelativeLayout.BELOW, toolBar.getId());
        // Negative top margin pulls the tip line up into the bottom edge of the toolbar instead of
        // leaving a gap below it.
        lpTipsLayout.topMargin = -funSizeAdapter.realSize(20f);
        TextView tipsView = new TextView(getContext());
        tipsView.setId(FunResUtil.generateViewId());
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(24));
        tipsView.setTextColor(Color.parseColor("#FF999999"));
        this.addView(tipsView, lpTipsLayout);

        String tipsKey;
        // The linked account label differs only for the CN game area; every other area uses the
        // generic key.
        if(FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN){
            tipsKey = FunResUtil.getString("fp_account_ui__obterex_account_cn");
        }else {
            tipsKey = FunResUtil.getString("fp_account_ui__obterex_account");
        }
        // The label is placed first so the clickable span can cover exactly that prefix.
        final String tips = tipsKey + FunResUtil.getString("fp_account_ui__login_kg_tips");
        SpannableString messageSpan = new SpannableString(tips);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The URL is read from ConfigManager at tap time, not when the view is built.
                FPHelper.openBrowser(getContext(), ConfigManager.getInstance().getConfig().tipsUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Only the underline is forced; the text color stays whatever the TextView uses,
                // unlike the agreement links, which recolor themselves.
                ds.setUnderlineText(true);
            }
        };
        try {
            // Because tips begins with tipsKey, indexOf finds it at 0 in the normal case; the
            // check and the catch only keep the text displayed unlinked if setSpan fails.
            int start = tips.indexOf(tipsKey);
            if (start >= 0) {
                messageSpan.setSpan(clickableSpan, start, start + tipsKey.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Without LinkMovementMethod the TextView would not dispatch taps to the ClickableSpan and
        // the link would do nothing.
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());
        tipsView.setText(messageSpan);

        // The account input sits inside a shadow card; the card is 110 design units tall while the
        // input inside is 100, leaving room for the shadow drawn around it.
        ShadowViewCard shadowUser = new ShadowViewCard(context, funSizeAdapter.realSize(10f), funSizeAdapter.realSize(0f), funSizeAdapter.realSize(6f), Color.parseColor("#05000000"));
        shadowUser.setId(FunResUtil.generateViewId());
        LayoutParams lpShadowUser = new LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(110f));
        lpShadowUser.addRule(RelativeLayout.BELOW, toolBar.getId());
        // Left and right margins of 60 units match the password card, login button, divider and
        // icon row, so those columns line up.
        lpShadowUser.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(40f), funSizeAdapter.realSize(60), 0);
        this.addView(shadowUser, lpShadowUser);

        // 账号输入框
        etUser = createInput(context);
        etUser.setId(FunResUtil.generateViewId());
        LayoutParams lpPhone = new LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(100f));
        shadowUser.addView(etUser, lpPhone);

        ShadowViewCard shadowPass = new ShadowViewCard(context, funSizeAdapter.realSize(10f), funSizeAdapter.realSize(0f), funSizeAdapter.realSize(6f), Color.parseColor("#05000000"));
        shadowPass.setId(FunResUtil.generateViewId());
        LayoutParams lpShadowPass = new LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(110f));
        // Chained BELOW the account card, so both inputs move together if the card's height or
        // margin changes.
        lpShadowPass.addRule(RelativeLayout.BELOW, shadowUser.getId());
        lpShadowPass.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(20f), funSizeAdapter.realSize(60), 0);
        this.addView(shadowPass, lpShadowPass);

        // 密码
        etPass = createPassword(context);
        etPass.setId(FunResUtil.generateViewId());
        LayoutParams lpPass = new LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(100f));
        shadowPass.addView(etPass, lpPass);
        // 显示/隐藏密码按钮
        ImageView eyeImg = createEye();
        LayoutParams lpEyeImg = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpEyeImg.addRule(CENTER_IN_PARENT);
        lpEyeImg.addRule(RelativeLayout.ALIGN_PARENT_END);
        shadowPass.addView(eyeImg, lpEyeImg);
        // Each tap flips isEye and swaps both the icon and the input type between visible and
        // hidden password.
        eyeImg.setOnClickListener(view -> {
            isEye = !isEye;
            if (isEye) {
                ImgLoader.load("android_asset://fp_res/fp__login_eye_true.png").into(eyeImg);
                etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                ImgLoader.load("android_asset://fp_res/fp__login_eye_false.png").into(eyeImg);
                etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Changing the input type can move the cursor, so it is put back at the end of the
            // current text.
            etPass.setSelection(etPass.getText().toString().length());
        });

        // 忘记密码
        LinearLayout forgetLp = new LinearLayout(getContext());
        forgetLp.setId(FunResUtil.generateViewId());
        forgetLp.setOrientation(LinearLayout.HORIZONTAL);
        forgetLp.setGravity(Gravity.END);
        LayoutParams lpForgetLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The forgot-password row hangs below the password card and is pushed to the end edge; its
        // children are laid out horizontally with end gravity.
        lpForgetLp.addRule(RelativeLayout.BELOW, shadowPass.getId());
        lpForgetLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lpForgetLp.topMargin = funSizeAdapter.realSize(15f);
        this.addView(forgetLp, lpForgetLp);

        ImageView forgetImg = new ImageView(getContext());
        LinearLayout.LayoutParams lpForgetImg = new LinearLayout.LayoutParams(funSizeAdapter.realSize(27f), funSizeAdapter.realSize(27f));
        ImgLoader.load("android_asset://fp_res/fp__forget_pwd.png").into(forgetImg);
        lpForgetImg.setMarginEnd(funSizeAdapter.realSize(12f));
        forgetLp.addView(forgetImg, lpForgetImg);

        TextView forgetTxt = new TextView(getContext());
        forgetTxt.setId(FunResUtil.generateViewId());
        LinearLayout.LayoutParams lpForgetTxt = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpForgetTxt.setMarginEnd(funSizeAdapter.realSize(65f));
        forgetTxt.setGravity(Gravity.CENTER_VERTICAL);
        forgetTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSize(22f));
        forgetTxt.setTextColor(Color.parseColor("#FFFE6918"));
        forgetTxt.setText(FunResUtil.getString("fp_account_ui__forget"));
        // setFlags replaces every paint flag, including anti-aliasing, which is why anti-aliasing
        // is switched back on on the next line.
        forgetTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetTxt.getPaint().setAntiAlias(true);
        forgetLp.addView(forgetTxt, lpForgetTxt);
        // Shows only an informational dialog with a fixed string; no reset flow is started from
        // this view.
        forgetTxt.setOnClickListener(view -> FPDialog.showView(FunResUtil.getString("fp_account_ui__forget_tips")));

        // 登录按钮
        nextView = new ButtonView(context, FunResUtil.getString("fp_account_ui__login"), funSizeAdapter);
        nextView.setId(FunResUtil.generateViewId());
        // This starting color is the same "not ready" color refreshNextOnClick uses, so the button
        // looks disabled until both fields have text and the agreement is accepted.
        nextView.setTextColor(Color.parseColor("#FFFFAD80"));
        LayoutParams lpLogin = new LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(99f));
        lpLogin.addRule(RelativeLayout.BELOW, forgetLp.getId());
        lpLogin.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(15f), funSizeAdapter.realSize(60), 0);
        this.addView(nextView, lpLogin);
        // The button is never actually disabled; clicks always reach this handler, which does the
        // gating itself.
        nextView.setOnButtonClickListener(view -> {
            // Without agreement, the tap shows a toast and calls nextView.stop() so the button
            // does not stay in its pressed or busy state.
            if (!isChecked) {
                FPToast.show(FunResUtil.getString("fp_account_ui__non_agreement_toast"), false);
                nextView.stop();
                return;
            }
            // Second gate: a tap that FPClickUtils classifies as too soon after the previous one
            // is dropped the same way, with stop() and a log entry.
            if (FPClickUtils.isFastClick()) {
                nextView.stop();
                FunLog.e("[EmailLoginView|getCode] fast click");
                return;
            }
            // The listener receives the raw texts, so empty or whitespace-only values are passed
            // through unchecked; field validation is left to the listener.
            if (onPwdLoginListener != null && etUser != null && etPass != null) {
                onPwdLoginListener.onNext(etUser.getText().toString(), etPass.getText().toString());
            }
        });
        // Both watchers react only after the text changes, so every edit restyles the button
        // through refreshNextOnClick.
        etUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshNextOnClick();
            }
        });
        etPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshNextOnClick();
            }
        });

        // 分割线
        LinearLayout llLine = new LinearLayout(context);
        llLine.setId(FunResUtil.generateViewId());
        llLine.setGravity(Gravity.CENTER_VERTICAL);
        // A horizontal line, the "OR" label and another line; the two lines have weight 1 each, so
        // they split whatever width the label leaves over equally.
        LayoutParams lpLine = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpLine.addRule(RelativeLayout.BELOW, nextView.getId());
        lpLine.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(12f), funSizeAdapter.realSize(60), 0);
        this.addView(llLine, lpLine);

        View lineLeft = new View(context);
        lineLeft.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LinearLayout.LayoutParams lpLineLeft = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(1f));
        lpLineLeft.weight = 1f;
        lpLineLeft.setMarginEnd(funSizeAdapter.realSize(34f));
        llLine.addView(lineLeft, lpLineLeft);

        TextView lineText = new TextView(context);
        lineText.setText("OR");
        lineText.setTextColor(Color.parseColor("#FFC3C3C5"));
        llLine.addView(lineText);

        View lineRight = new View(context);
        lineRight.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LinearLayout.LayoutParams lpLineRight = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(1f));
        lpLineRight.weight = 1f;
        lpLineRight.setMarginStart(funSizeAdapter.realSize(34f));
        llLine.addView(lineRight, lpLineRight);

        // Other LoginWays
        ThirdView thirdView = new ThirdView();
        LinearLayout llThird = thirdView.createView(context);
        llThird.setId(FunResUtil.generateViewId());
        LayoutParams lpThird = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpThird.addRule(RelativeLayout.BELOW, llLine.getId());
        lpThird.topMargin = funSizeAdapter.realSize(10);
        lpThird.setMarginStart(funSizeAdapter.realSize(60));
        lpThird.setMarginEnd(funSizeAdapter.realSize(60));
        this.addView(llThird, lpThird);

        // A null list is replaced by an empty one so the loop simply adds no icons and the row
        // stays empty.
        if (bindSupportTypeList == null) {
            bindSupportTypeList = new ArrayList<>();
        }
        // Icons appear in list order; only the five codes handled below produce an icon, any other
        // code is skipped, and a repeated code adds a second identical icon.
        for (Integer bindType : bindSupportTypeList) {
            switch (bindType) {
                case 10:
                    // Each case picks an icon asset and, on tap, passes the same numeric code back
                    // through toLogin, so the host decides what each code means.
                    thirdView.addThird("android_asset://fp_res/fp__login_type_facebook.png", Gravity.CENTER, view -> {
                        if (onPwdLoginListener != null) {
                            onPwdLoginListener.toLogin(10);
                        }
                    });
                    break;
                case 13:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_google.png", Gravity.CENTER, view -> {
                        if (onPwdLoginListener != null) {
                            onPwdLoginListener.toLogin(13);
                        }
                    });
                    break;
                case 16:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_tw.png", Gravity.CENTER, view -> {
                        if (onPwdLoginListener != null) {
                            onPwdLoginListener.toLogin(16);
                        }
                    });
                    break;
                case 101:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_phone.png", Gravity.CENTER, view -> {
                        if (onPwdLoginListener != null) {
                            onPwdLoginListener.toLogin(101);
                        }
                    });
                    break;
                case 102:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_email.png", Gravity.CENTER, view -> {
                        if (onPwdLoginListener != null) {
                            onPwdLoginListener.toLogin(102);
                        }
                    });
                    break;
            }
        }
        //The privacy clause
        if (ConfigManager.getInstance().isKorea()){
            //韩国用户协议
            LinearLayout privacyView = drawKoreaPrivacy();
            LayoutParams lpPrivacy = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lpPrivacy.addRule(RelativeLayout.BELOW, llThird.getId());
            lpPrivacy.topMargin = funSizeAdapter.realSize(10);
            lpPrivacy.setMarginStart(funSizeAdapter.realSize(80));
            this.addView(privacyView, lpPrivacy);
        }else{
            //All other regions use a single agreement
            RelativeLayout privacyView = new RelativeLayout(context);
            LayoutParams lpPrivacy = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lpPrivacy.addRule(RelativeLayout.BELOW, llThird.getId());
            lpPrivacy.topMargin = funSizeAdapter.realSize(30);
            lpPrivacy.setMarginStart(funSizeAdapter.realSize(80));
            this.addView(privacyView, lpPrivacy);

            ImageView imgChecked = new ImageView(context);
            imgChecked.setId(FunResUtil.generateViewId());
            imgChecked.setScaleType(ImageView.ScaleType.FIT_XY);
            // The initial icon follows isChecked as read from fpInfo in init.
            if (isChecked) {
                ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
            } else {
                ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
            }
            LayoutParams lpChecked = new LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
            privacyView.addView(imgChecked, lpChecked);
            // Tapping the box flips isChecked directly; tapping the sentence only opens the linked
            // agreement and leaves the box unchanged.
            imgChecked.setOnClickListener(view -> refreshCheckedView(imgChecked));

            TextView txtPrivacy = new TextView(context);
            txtPrivacy.setTextColor(Color.parseColor("#FF999999"));
            // false selects the resource strings as search keys, so the links appear only where
            // those strings occur inside the sentence.
            setPrivacyText(txtPrivacy, FunResUtil.getString("fp_account_ui__user_agreement_note"), false);
            txtPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSize(24));
            txtPrivacy.setIncludeFontPadding(false);
            txtPrivacy.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams lpTxtPrivacy = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpTxtPrivacy.setMarginStart(funSizeAdapter.realSize(18));
            lpTxtPrivacy.topMargin = funSizeAdapter.realSize(2);
            lpTxtPrivacy.addRule(RelativeLayout.END_OF, imgChecked.getId());
            privacyView.addView(txtPrivacy, lpTxtPrivacy);
        }
    }
    /**
     * Builds two rows: the first holds the privacy and user-terms checkboxes with their labels
     * side by side, the second holds the age checkbox with its combined label. Each checkbox
     * toggles its own isKr flag through its refresh method, and all three must be ticked before
     * login is allowed.
     */
    private LinearLayout drawKoreaPrivacy(){
        LinearLayout groupLayout = new LinearLayout(getContext());
        groupLayout.setOrientation(LinearLayout.VERTICAL);//All are VERTICAL taken together
        //First line
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        groupLayout.addView(row);
        //click picture
        ImageView imgPrivacy = new ImageView(getContext());
        imgPrivacy.setId(FunResUtil.generateViewId());
        imgPrivacy.setScaleType(ImageView.ScaleType.FIT_XY);
        // Each checkbox is a fixed 34x34 design-unit square with its image stretched to fit.
        LinearLayout.LayoutParams lpPrivacyCheck = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
        row.addView(imgPrivacy,lpPrivacyCheck );
        //Initial state
        if (isKrCheckedPrivacy) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgPrivacy);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgPrivacy);
        }
        // The handler receives this ImageView so it can swap its image after toggling the flag.
        imgPrivacy.setOnClickListener(view -> refreshPrivacyCheckedView(imgPrivacy));

        //Add an agreement
        TextView txtPrivacy = new TextView(getContext());
        txtPrivacy.setTextColor(Color.parseColor("#FF999999"));
        // true makes setPrivacyText search for the fixed Korean phrases instead of the resource
        // keys.
        setPrivacyText(txtPrivacy, FunResUtil.getString("fp_account_ui__user_agreement_privacy"), true);
        txtPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22));
        txtPrivacy.setIncludeFontPadding(false);//baseline remains the same and keeps consistent
        txtPrivacy.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpTxtPrivacy = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTxtPrivacy.setMarginStart(funSizeAdapter.realSize(18));
        lpTxtPrivacy.topMargin = funSizeAdapter.realSize(2);
        row.addView(txtPrivacy,lpTxtPrivacy);


        //Second protocol
        ImageView imgUser = new ImageView(getContext());
        imgUser.setId(FunResUtil.generateViewId());
        imgUser.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lpUserCheck = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
        // Extra start margin separates the second checkbox from the first label on the same row.
        lpUserCheck.setMarginStart(funSizeAdapter.realSize(18));//Two agreements are separated by a bit of distance
        row.addView(imgUser,lpUserCheck );
        //Initial state
        if (isKrCheckedUser) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgUser);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgUser);
        }
        imgUser.setOnClickListener(view -> refreshUserCheckedView(imgUser));

        //Add an agreement
        TextView txtUser = new TextView(getContext());
        txtUser.setTextColor(Color.parseColor("#FF999999"));
        setPrivacyText(txtUser, FunResUtil.getString("fp_account_ui__user_agreement_user"), true);
        txtUser.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22));
        txtUser.setIncludeFontPadding(false);
        txtUser.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpTxtUser = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTxtUser.setMarginStart(funSizeAdapter.realSize(18));
        lpTxtUser.topMargin = funSizeAdapter.realSize(2);
        row.addView(txtUser,lpTxtUser);

        //Second line (age + check all)
        LinearLayout ageRow = new LinearLayout(getContext());
        ageRow.setOrientation(LinearLayout.HORIZONTAL);
        // Top padding separates the age row from the first row.
        ageRow.setPadding(0,funSizeAdapter.realSize(10),0,0);
        ageRow.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        groupLayout.addView(ageRow);
        //click picture
        ImageView imgAge = new ImageView(getContext());
        imgAge.setId(FunResUtil.generateViewId());
        imgAge.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lpAgeCheck = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
        ageRow.addView(imgAge,lpAgeCheck );
        //Initial state
        if (isKrCheckedAge) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgAge);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgAge);
        }
        imgAge.setOnClickListener(view -> refreshAgeCheckedView(imgAge));

        //Adding text of age and clause
        TextView txtAll = new TextView(getContext());
        txtAll.setTextColor(Color.parseColor("#FF999999"));
        // This label also goes through setPrivacyText, so any agreement phrase contained in it
        // becomes a link too.
        setPrivacyText(txtAll, FunResUtil.getString("fp_account_ui__user_agreement_all"), true);
        txtAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22));
        txtAll.setIncludeFontPadding(false);//baseline remains the same and keeps consistent
        txtAll.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpTxtAll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTxtAll.setMarginStart(funSizeAdapter.realSize(18));
        lpTxtAll.topMargin = funSizeAdapter.realSize(2);
        ageRow.addView(txtAll,lpTxtAll);
        return groupLayout;
    }

    //Clickable text beginning and end compatibility method
    private void setPrivacyText(TextView textview, String agreementNote, boolean isKorea) {
        String keyPrivacy = FunResUtil.getString("fp_account_ui__privacy_note");
        String keyUserPrivacy = FunResUtil.getString("fp_account_ui__privacy_user_note");
        // For the Korea labels the search phrases are fixed Korean strings rather than resources,
        // so they must appear verbatim in the Korean label texts for the links to show up.
        if (isKorea){
            keyPrivacy = "개인정보 처리방침";
            keyUserPrivacy = "사용자 이용약관";
        }
        SpannableString messageSpan = new SpannableString(agreementNote);
        // Link styling sets a fixed blue and removes the default underline.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FPHelper.openPrivacyAgreement(getContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#FF668ECE"));
                ds.setUnderlineText(false);
            }
        };
        try {
            // Only the first occurrence of each phrase is linked, since indexOf returns the
            // earliest match.
            int startPrivacy = agreementNote.indexOf(keyPrivacy);
            if (startPrivacy > -1) {
                messageSpan.setSpan(clickableSpan, startPrivacy, startPrivacy + keyPrivacy.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A separate span object is needed because a single span instance can only be attached to
        // one range.
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FPHelper.openUserAgreement(getContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#FF668ECE"));
                ds.setUnderlineText(false);
            }
        };
        try {
            int startUserPrivacy = agreementNote.indexOf(keyUserPrivacy);
            if (startUserPrivacy > -1) {
                messageSpan.setSpan(clickableSpan2, startUserPrivacy, startUserPrivacy + keyUserPrivacy.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // As with the header tip, LinkMovementMethod is required for the spans to receive taps.
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        textview.setText(messageSpan);
    }

    /**
     * Toggles the Korea privacy flag and recomputes isChecked from all three flags. For example,
     * with privacy now ticked, user ticked and age clear, isChecked becomes false and the login
     * tap still shows the agreement toast.
     */
    private void refreshPrivacyCheckedView(ImageView imgChecked) {
        isKrCheckedPrivacy = !isKrCheckedPrivacy;
        if (isKrCheckedPrivacy) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }

        if(isKrCheckedAge&&isKrCheckedUser&&isKrCheckedPrivacy){
            isChecked = true;
        }else{
            isChecked = false;
        }

        // Restyles the button immediately, since the agreement state may have changed even though
        // the input text did not.
        refreshNextOnClick();
        //Persist the agreement state in fpInfo
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }
    /**
     * Same pattern as the privacy toggle, for the user-terms checkbox.
     */
    private void refreshUserCheckedView(ImageView imgChecked) {
        isKrCheckedUser = !isKrCheckedUser;
        if (isKrCheckedUser) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }
        if(isKrCheckedAge&&isKrCheckedUser&&isKrCheckedPrivacy){
            isChecked = true;
        }else{
            isChecked = false;
        }
        refreshNextOnClick();
        //Persist the agreement state in fpInfo
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }
    /**
     * Same pattern again, for the age checkbox; only the combination of all three can set
     * isChecked.
     */
    private void refreshAgeCheckedView(ImageView imgChecked) {
        isKrCheckedAge = !isKrCheckedAge;
        if (isKrCheckedAge) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }
        if(isKrCheckedAge&&isKrCheckedUser&&isKrCheckedPrivacy){
            isChecked = true;
        }else{
            isChecked = false;
        }
        refreshNextOnClick();
        //Persist the agreement state in fpInfo
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }

    //All other regions use a single agreement
    private void refreshCheckedView(ImageView imgChecked) {
        // Non-Korea toggle: isChecked itself is flipped, so one tap fully grants or withdraws
        // agreement.
        isChecked = !isChecked;
        if (isChecked) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }

        refreshNextOnClick();
        //Persist the agreement state in fpInfo
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }

    /**
     * Account field: single line, white rounded background, plain text input; the Done action and
     * the no-fullscreen flag keep the keyboard from taking over the whole screen in landscape.
     */
    private EditText createInput(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20f));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));

        EditText editText = new EditText(context);
        editText.setId(FunResUtil.generateViewId());
        editText.setSingleLine();
        editText.setBackground(drawable);
        editText.setHintTextColor(Color.parseColor("#FF999999"));
        editText.setPadding(funSizeAdapter.realSize(30), 0, funSizeAdapter.realSize(30), 0);
        editText.setTextColor(Color.parseColor("#FF001111"));
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this size is density-based and does not go
        // through the size adapter like the other dimensions.
        editText.setTextSize(1, 15);
        editText.setHint(FunResUtil.getString("fp_account_ui__input_account_hint"));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return editText;
    }

    private EditText createPassword(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20f));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));

        EditText editText = new EditText(context);
        editText.setId(FunResUtil.generateViewId());
        editText.setSingleLine();
        editText.setBackground(drawable);
        editText.setHintTextColor(Color.parseColor("#FF999999"));
        // Relative padding with 80 units at the end reserves room for the eye icon on the correct
        // side in both left-to-right and right-to-left layouts.
        editText.setPaddingRelative(funSizeAdapter.realSize(30), 0, funSizeAdapter.realSize(80), 0);
        editText.setTextColor(Color.parseColor("#FF001111"));
        editText.setTextSize(1, 15);
        editText.setHint(FunResUtil.getString("fp_account_ui__input_pwd_hint"));
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        // Starts hidden, matching isEye starting as false and the eye icon's initial image.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return editText;
    }

    /**
     * Padding enlarges the tappable area around the icon without enlarging the drawn image.
     */
    private ImageView createEye() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding = funSizeAdapter.realSize(16f);
        imageView.setPadding(padding, padding, padding, padding);
        ImgLoader.load("android_asset://fp_res/fp__login_eye_false.png").into(imageView);
        return imageView;
    }

    /**
     * Builds a plain TextView styled as the login button with a background image; init uses
     * ButtonView for nextView instead.
     */
    private TextView createNextButton(Context context) {
        TextView textView = new TextView(context);
        textView.setId(FunResUtil.generateViewId());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(1, 16f);
        textView.setTextColor(Color.parseColor("#FFFFAD80"));
        ImgLoader.load("android_asset://fp_res/fp__button.png").asDrawable().into(textView);
        textView.setText(FunResUtil.getString("fp_account_ui__login"));
        return textView;
    }

    /**
     * Called from the text watchers and the checkbox handlers; the null check covers any call made
     * before nextView exists.
     */
    private void refreshNextOnClick() {
        if (nextView == null) {
            return;
        }
        // Ready state needs agreement plus non-empty account and password; for example "abc" and
        // "123" with isChecked true turns the text white and enables a 0.95 press scale.
        if (isChecked && !etUser.getText().toString().isEmpty() && !etPass.getText().toString().isEmpty()) {
            nextView.setTextColor(Color.parseColor("#FFFFFFFF"));
            addClickScale(nextView, 0.95f, 150);
        } else {
            nextView.setTextColor(Color.parseColor("#FFFFAD80"));
            // Not ready: scale 1 with duration 0 means a press produces no visible shrink, leaving
            // only the color change as the signal.
            addClickScale(nextView, 1f, 0);
        }
    }

    /**
     * Installs a touch listener that shrinks the view to scale on press and restores it to 1 on
     * release or cancel, each over duration ms.
     */
    private void addClickScale(final View view, final float scale, final long duration) {
        if (view == null) {
            return;
        }
        // setOnTouchListener replaces any earlier listener, so repeated calls from
        // refreshNextOnClick never stack effects.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(duration).start();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own click handling
            // still runs after the scale animation starts.
            return false;
        });
    }

    /**
     * Lets the host reset the login button via stop(), the same call the click handler makes when
     * it rejects a tap.
     */
    public void stopButtonAnimation() {
        if (nextView != null) {
            nextView.stop();
        }
    }

    /**
     * Replaces any previous listener; passing null silences all callbacks, because each one checks
     * for null.
     */
    public void setOnPwdLoginListener(OnPwdLoginListener onPwdLoginListener) {
        this.onPwdLoginListener = onPwdLoginListener;
    }

    /**
     * Host callbacks; onToolbarClosed comes from the inherited OnToolbarListener.
     */
    public interface OnPwdLoginListener extends OnToolbarListener {

        /**
         * Receives the numeric code of the tapped alternate login icon, exactly as it appeared in
         * bindSupportTypeList.
         */
        void toLogin(int type);

        /**
         * Called only after the agreement and fast-click checks pass, with the untrimmed account
         * and password text.
         */
        void onNext(String userName, String password);

    }

}
