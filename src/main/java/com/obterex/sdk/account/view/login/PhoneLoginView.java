/*
 * Builds a phone-number login screen entirely in code: a toolbar, a tappable account tip, a
 * country-code picker beside a phone field, a get-code button, an icon row of other login types
 * and an agreement area. Agreement state starts from the SDK-wide isDefaultPrivacyAgree flag and
 * is written back there on every toggle. Korea mode uses three separate checkboxes whose
 * conjunction drives isChecked; otherwise one checkbox toggles isChecked directly. The button
 * click, the country-code popup and the icon row report to an OnPhoneLoginListener, which the
 * caller must set with setOnPhoneLoginListener for any action to reach it.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.utils.FPClickUtils;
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
 * A RelativeLayout whose children are all created in init; sibling views are placed with BELOW and
 * RIGHT_OF rules on generated IDs, so each view's ID is set before any rule refers to it.
 */
public class PhoneLoginView extends RelativeLayout {

    /**
     * Shows the selected calling code as "+" followed by the digits; it is assigned inside
     * createCountryCode and read back, with the "+" stripped, when the get-code button is clicked.
     */
    TextView cscText;
    EditText etPhone;
    ButtonView nextView;
    OnPhoneLoginListener onPhoneLoginListener;
    /**
     * Created lazily on the first country-code tap and reused afterwards, so its width is fixed at
     * the value computed on that first tap.
     */
    PopupWindow popupWindow;
    /**
     * Overall agreement flag that gates the get-code button; in Korea mode it is true only while
     * all three Kr flags are true.
     */
    private boolean isChecked = false;
    private final String defaultCsc;
    private final List<FPConfig.CscCountry> cscCountries;
    /**
     * The three Korea checkbox states; init sets all of them from the single SDK-wide flag, so
     * they start either all ticked or all unticked.
     */
    private boolean isKrCheckedPrivacy = false; // 默认不勾选
    private boolean isKrCheckedUser = false; // 默认不勾选
    private boolean isKrCheckedAge = false; // 默认不勾选

    /**
     * Scaling helper used for every pixel size in this view through realSize and realSizeF, so all
     * dimensions below are in its reference units rather than raw pixels.
     */
    FunSizeAdapter funSizeAdapter = FunSizeAdapter.obtain(1332, 750);

    /**
     * defaultCsc and cscCountries are stored before init runs because init reaches
     * createCountryCode and the popup code, which read them.
     */
    public PhoneLoginView(Context context, String defaultCsc, List<FPConfig.CscCountry> cscCountries,
                          List<Integer> bindSupportTypeList) {
        super(context);
        this.defaultCsc = defaultCsc;
        this.cscCountries = cscCountries;
        init(context, bindSupportTypeList);
    }

    /**
     * Builds the view tree top to bottom in one pass; the background view is added first so it
     * sits beneath every later child.
     */
    public void init(Context context, List<Integer> bindSupportTypeList) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Reads the SDK-wide agreement flag so the screen reopens with the choice last written by
        // one of the refresh methods below.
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

        View vBg = new View(context);
        vBg.setId(FunResUtil.generateViewId());
        vBg.setBackgroundColor(Color.parseColor("#FFF2F2F2"));
        ViewGroup.LayoutParams lpBg = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(vBg, lpBg);

        ToolbarView toolBar = new ToolbarView(context, FunResUtil.getString("fp_account_ui__login_phone"), funSizeAdapter, false);
        toolBar.setId(FunResUtil.generateViewId());
        // Closing the toolbar is forwarded only if a listener has been set; otherwise the tap does
        // nothing here.
        toolBar.setOnClosedListener(view -> {
            if (onPhoneLoginListener != null) {
                onPhoneLoginListener.onToolbarClosed();
            }
        });
        addView(toolBar);

        RelativeLayout.LayoutParams lpTipsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTipsLayout.addRule(CENTER_HORIZONTAL);
        lpTipsLayout.addRule(BELOW, toolBar.getId());
        TextView tipsView = new TextView(getContext());
        tipsView.setId(FunResUtil.generateViewId());
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(24f));
        tipsView.setTextColor(Color.parseColor("#FF999999"));
        addView(tipsView, lpTipsLayout);
        String tipsKey;
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            tipsKey = FunResUtil.getString("fp_account_ui__obterex_account_cn");
        } else {
            tipsKey = FunResUtil.getString("fp_account_ui__obterex_account");
        }

        // The account name is placed at the front of the tip, so indexOf below finds it at 0 and
        // only that leading part becomes the underlined link.
        String tipsText = tipsKey + FunResUtil.getString("fp_account_ui__login_kg_tips");
        SpannableString messageSpan = new SpannableString(tipsText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The URL is read from the config at click time, not when the view is built, so a
                // config loaded later is still used.
                FPHelper.openBrowser(getContext(), ConfigManager.getInstance().getConfig().tipsUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        // If setting the span throws, the tip is still shown, just without the link.
        try {
            int start = tipsText.indexOf(tipsKey);
            if (start >= 0) {
                messageSpan.setSpan(clickableSpan, start, start + tipsKey.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan; without it the
        // span is drawn but never receives clicks.
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());
        tipsView.setText(messageSpan);


        // Left card holding the country-code selector; it fixes the top position of the row, and
        // the phone card aligns to it.
        ShadowViewCard shadowCountryCode = new ShadowViewCard(context, funSizeAdapter.realSize(20f),
                funSizeAdapter.realSize(0f), funSizeAdapter.realSize(6f), Color.parseColor("#05000000"));
        shadowCountryCode.setId(FunResUtil.generateViewId());
        LayoutParams lpShadowCountryCode = new LayoutParams(LayoutParams.WRAP_CONTENT, funSizeAdapter.realSize(110f));
        lpShadowCountryCode.addRule(BELOW, toolBar.getId());
        lpShadowCountryCode.addRule(ALIGN_PARENT_LEFT);
        lpShadowCountryCode.leftMargin = funSizeAdapter.realSize(60f);
        lpShadowCountryCode.topMargin = funSizeAdapter.realSize(80f);
        lpShadowCountryCode.rightMargin = funSizeAdapter.realSize(10f);
        addView(shadowCountryCode, lpShadowCountryCode);
        LinearLayout llCountryCode = new LinearLayout(context);
        llCountryCode.setId(FunResUtil.generateViewId());
        llCountryCode.setOrientation(LinearLayout.HORIZONTAL);
        llCountryCode.setGravity(Gravity.CENTER);

        shadowCountryCode.addView(llCountryCode,
                new LayoutParams(LayoutParams.WRAP_CONTENT, funSizeAdapter.realSize(100f)));
        View tvCountryCode = createCountryCode(context);
        llCountryCode.addView(tvCountryCode,
                new LinearLayout.LayoutParams(funSizeAdapter.realSize(120f), funSizeAdapter.realSize(100f)));


        ShadowViewCard shadowViewCard = new ShadowViewCard(context, funSizeAdapter.realSize(20f),
                funSizeAdapter.realSize(0f), funSizeAdapter.realSize(6f), Color.parseColor("#05000000"));
        shadowViewCard.setId(FunResUtil.generateViewId());
        // The phone card is placed to the right of the country-code card and top-aligned with it,
        // so both cards form one row under the toolbar.
        LayoutParams lpShadow = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(110f));
        lpShadow.leftMargin = funSizeAdapter.realSize(10f);
        lpShadow.rightMargin = funSizeAdapter.realSize(70f);
        lpShadow.addRule(BELOW, toolBar.getId());
        lpShadow.addRule(RIGHT_OF, shadowCountryCode.getId());
        lpShadow.addRule(ALIGN_TOP, shadowCountryCode.getId());
        lpShadow.setMargins(0, 0, funSizeAdapter.realSize(60f), 0);

        // The phone field is built before the country-code click listener is attached, because
        // that listener hides the keyboard for this field.
        etPhone = createPhone(context);
        etPhone.setId(FunResUtil.generateViewId());
        LayoutParams lpPhone = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                funSizeAdapter.realSize(100f));
        addView(shadowViewCard, lpShadow);
        shadowViewCard.addView(etPhone, lpPhone);
        // The popup width is the selector width plus the phone card width plus a gap, so the list
        // spans the whole input row; it is computed 100 ms later, after the keyboard hide request,
        // using the measured sizes at that moment.
        tvCountryCode.setOnClickListener(view -> {
            hideKeyBoard(etPhone);
            etPhone.postDelayed(() -> {
                int width = tvCountryCode.getMeasuredWidth() + shadowViewCard.getMeasuredWidth()
                        + funSizeAdapter.realSize(20f);
                showCscPop(tvCountryCode, width);
            }, 100);
        });

        nextView = new ButtonView(context, FunResUtil.getString("fp_account_ui__get_code"), funSizeAdapter);
        nextView.setId(FunResUtil.generateViewId());
        nextView.setTextColor(Color.parseColor("#FFFFAD80"));
        LayoutParams lpLogin = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                funSizeAdapter.realSize(99f));
        lpLogin.addRule(BELOW, shadowViewCard.getId());
        lpLogin.setMargins(funSizeAdapter.realSize(60f), funSizeAdapter.realSize(116f),
                funSizeAdapter.realSize(60f), 0);
        addView(nextView, lpLogin);
        // Checks run in order: no agreement shows a toast, a rapid repeat tap is logged and
        // dropped, and only then is the listener called; both early exits call stop on the button.
        nextView.setOnButtonClickListener(view -> {
            if (!isChecked) {
                FPToast.show(FunResUtil.getString("fp_account_ui__non_agreement_toast"), false);
                nextView.stop();
                return;
            }
            if (FPClickUtils.isFastClick()) {
                FunLog.e("[PhoneLoginView|getCode] fast click");
                nextView.stop();
                return;
            }
            if (onPhoneLoginListener != null && cscText != null && etPhone != null) {
                // Removes the "+" so the listener receives bare digits, for example "+82" becomes
                // "82"; the phone text is passed exactly as typed, even when empty.
                String cscCode = cscText.getText().toString().replace("+", "");
                onPhoneLoginListener.onNext(cscCode, etPhone.getText().toString());
            }
        });
        // Only afterTextChanged is used: each edit re-evaluates the button's look against the
        // agreement flag and the current text.
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshNextOnClick();
            }
        });

        // Divider row under the button: two weighted lines share the free width equally on either
        // side of the centered "OR" label.
        LinearLayout llLine = new LinearLayout(context);
        llLine.setId(FunResUtil.generateViewId());
        llLine.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lpLine = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLine.addRule(BELOW, nextView.getId());
        lpLine.setMargins(funSizeAdapter.realSize(60f), funSizeAdapter.realSize(15f),
                funSizeAdapter.realSize(60f), 0);
        addView(llLine, lpLine);
        View lineLeft = new View(context);
        lineLeft.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LinearLayout.LayoutParams lpLineLeft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                funSizeAdapter.realSize(1f));
        lpLineLeft.weight = 1;
        lpLineLeft.setMarginEnd(funSizeAdapter.realSize(34f));
        llLine.addView(lineLeft, lpLineLeft);
        TextView lineText = new TextView(context);
        lineText.setText("OR");
        lineText.setTextColor(Color.parseColor("#FFC3C3C5"));
        llLine.addView(lineText);
        View lineRight = new View(context);
        lineRight.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LinearLayout.LayoutParams lpLineRight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                funSizeAdapter.realSize(1f));
        lpLineRight.weight = 1;
        lpLineRight.setMarginStart(funSizeAdapter.realSize(34f));
        llLine.addView(lineRight, lpLineRight);

        ThirdView thirdView = new ThirdView();
        LinearLayout llThird = thirdView.createView(context);
        llThird.setId(FunResUtil.generateViewId());
        LayoutParams lpThird = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpThird.addRule(BELOW, llLine.getId());
        lpThird.topMargin = funSizeAdapter.realSize(20f);
        lpThird.setMarginStart(funSizeAdapter.realSize(60f));
        lpThird.setMarginEnd(funSizeAdapter.realSize(60f));
        addView(llThird, lpThird);

        // A null list is treated as empty, leaving the icon row added but with no icons.
        List<Integer> supportTypes = bindSupportTypeList == null ? new ArrayList<>() : bindSupportTypeList;
        for (Integer type : supportTypes) {
            // Each recognised type code adds one icon whose click passes that same code to
            // toLogin; codes not listed are skipped, and a repeated code adds its icon again.
            switch (type) {
                case 10:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_facebook.png", Gravity.CENTER, view -> {
                        if (onPhoneLoginListener != null) {
                            onPhoneLoginListener.toLogin(10);
                        }
                    });
                    break;

                case 13:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_google.png", Gravity.CENTER, view -> {
                        if (onPhoneLoginListener != null) {
                            onPhoneLoginListener.toLogin(13);
                        }
                    });
                    break;

                case 16:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_tw.png", Gravity.CENTER, view -> {
                        if (onPhoneLoginListener != null) {
                            onPhoneLoginListener.toLogin(16);
                        }
                    });
                    break;

                case 102:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_email.png", Gravity.CENTER, view -> {
                        if (onPhoneLoginListener != null) {
                            onPhoneLoginListener.toLogin(102);
                        }
                    });
                    break;
                case 114:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_pwd.png", Gravity.CENTER, view -> {
                        if (onPhoneLoginListener != null) {
                            onPhoneLoginListener.toLogin(114);
                        }
                    });
                    break;
            }
        }

        // Korea mode shows the three-checkbox layout; any other setting shows one checkbox beside
        // a single agreement sentence.
        if (ConfigManager.getInstance().isKorea()) { // 获取配置
            LinearLayout privacyView = drawKoreaPrivacy();
            LayoutParams lpPrivacy = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lpPrivacy.addRule(BELOW, llThird.getId());
            lpPrivacy.topMargin = funSizeAdapter.realSize(28f);
            lpPrivacy.setMarginStart(funSizeAdapter.realSize(80f));
            addView(privacyView, lpPrivacy);
        } else {
            RelativeLayout privacyView = new RelativeLayout(context);
            LayoutParams lpPrivacy = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lpPrivacy.addRule(BELOW, llThird.getId());
            lpPrivacy.topMargin = funSizeAdapter.realSize(40f);
            lpPrivacy.setMarginStart(funSizeAdapter.realSize(80f));
            addView(privacyView, lpPrivacy);

            // checked view
            ImageView imgChecked = new ImageView(context);
            imgChecked.setId(FunResUtil.generateViewId());
            imgChecked.setScaleType(ImageView.ScaleType.FIT_XY);
            LayoutParams lpChecked = new LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
            privacyView.addView(imgChecked, lpChecked);
            // The initial image mirrors isChecked as read from the SDK flag at the top of init.
            if (isChecked) {
                ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
            } else {
                ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
            }
            imgChecked.setOnClickListener(view -> refreshCheckedView(imgChecked));

            // 隐私协议文本、用户协议
            TextView txtPrivacy = new TextView(context);
            txtPrivacy.setTextColor(Color.parseColor("#FF999999"));
            // isKorea is false here, so the linked phrases are looked up from the string resources
            // rather than from the fixed Korean keys.
            setPrivacyText(txtPrivacy, FunResUtil.getString("fp_account_ui__user_agreement_note"), false);
            txtPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(24f));
            txtPrivacy.setIncludeFontPadding(false);
            txtPrivacy.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams lpTxtPrivacy = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lpTxtPrivacy.setMarginStart(funSizeAdapter.realSize(18f));
            lpTxtPrivacy.topMargin = funSizeAdapter.realSize(2f);
            lpTxtPrivacy.addRule(RelativeLayout.END_OF, imgChecked.getId());
            privacyView.addView(txtPrivacy, lpTxtPrivacy);
        }
    }

    /**
     * 显示韩国隐私协议
     */
    private LinearLayout drawKoreaPrivacy() {
        // Two stacked rows: the first holds the privacy and user checkboxes with their texts, the
        // second holds the remaining checkbox with its text.
        LinearLayout groupLayout = new LinearLayout(getContext());
        groupLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        groupLayout.addView(linearLayout);

        ImageView imgPrivacyChecked = new ImageView(getContext());
        imgPrivacyChecked.setId(FunResUtil.generateViewId());
        imgPrivacyChecked.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lpChecked = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f),
                funSizeAdapter.realSize(34f));
        linearLayout.addView(imgPrivacyChecked, lpChecked);
        // Each Korea checkbox shows the state of its own flag and toggles only that flag when
        // tapped.
        if (isKrCheckedPrivacy) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgPrivacyChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgPrivacyChecked);
        }
        imgPrivacyChecked.setOnClickListener(view -> refreshPrivacyCheckedView(imgPrivacyChecked));

        TextView txtPrivacyNote = new TextView(getContext());
        txtPrivacyNote.setTextColor(Color.parseColor("#FF999999"));
        setPrivacyText(txtPrivacyNote, FunResUtil.getString("fp_account_ui__user_agreement_privacy"), true);
        txtPrivacyNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22f));
        txtPrivacyNote.setIncludeFontPadding(false);
        txtPrivacyNote.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpTxtPrivacy = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTxtPrivacy.setMarginStart(funSizeAdapter.realSize(18f));
        lpTxtPrivacy.topMargin = funSizeAdapter.realSize(2f);
        linearLayout.addView(txtPrivacyNote, lpTxtPrivacy);

        ImageView imgUserChecked = new ImageView(getContext());
        imgUserChecked.setId(FunResUtil.generateViewId());
        imgUserChecked.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lpUserChecked = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f),
                funSizeAdapter.realSize(34f));
        lpUserChecked.setMarginStart(funSizeAdapter.realSize(18f));
        linearLayout.addView(imgUserChecked, lpUserChecked);
        if (isKrCheckedUser) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgUserChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgUserChecked);
        }
        imgUserChecked.setOnClickListener(view -> refreshUserCheckedView(imgUserChecked));

        TextView txtUserNote = new TextView(getContext());
        txtUserNote.setTextColor(Color.parseColor("#FF999999"));
        setPrivacyText(txtUserNote, FunResUtil.getString("fp_account_ui__user_agreement_user"), true);
        txtUserNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22f));
        txtUserNote.setIncludeFontPadding(false);
        txtUserNote.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpTxtUser = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTxtUser.setMarginStart(funSizeAdapter.realSize(18f));
        lpTxtUser.topMargin = funSizeAdapter.realSize(2f);
        linearLayout.addView(txtUserNote, lpTxtUser);

        LinearLayout allLayout = new LinearLayout(getContext());
        allLayout.setOrientation(LinearLayout.HORIZONTAL);
        allLayout.setPadding(0, funSizeAdapter.realSize(10f), 0, 0);
        allLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        groupLayout.addView(allLayout);

        ImageView imgAgeChecked = new ImageView(getContext());
        imgAgeChecked.setId(FunResUtil.generateViewId());
        imgAgeChecked.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lpAgeChecked = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f),
                funSizeAdapter.realSize(34f));
        allLayout.addView(imgAgeChecked, lpAgeChecked);
        if (isKrCheckedAge) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgAgeChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgAgeChecked);
        }
        imgAgeChecked.setOnClickListener(view -> refreshAgeCheckedView(imgAgeChecked));

        TextView txtAllNote = new TextView(getContext());
        txtAllNote.setTextColor(Color.parseColor("#FF999999"));
        setPrivacyText(txtAllNote, FunResUtil.getString("fp_account_ui__user_agreement_all"), true);
        txtAllNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22f));
        txtAllNote.setIncludeFontPadding(false);
        txtAllNote.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpTxtAll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTxtAll.setMarginStart(funSizeAdapter.realSize(18f));
        lpTxtAll.topMargin = funSizeAdapter.realSize(2f);
        allLayout.addView(txtAllNote, lpTxtAll);

        return groupLayout;
    }

    /**
     * Turns a sentence into text with up to two links: the privacy phrase opens the privacy
     * agreement and the user phrase opens the user agreement. Each phrase is found with indexOf,
     * so only its first occurrence is linked, and a phrase absent from the sentence simply gets no
     * link.
     */
    private void setPrivacyText(TextView textview, String agreementNote, boolean isKorea) {
        String keyPrivacy = FunResUtil.getString("fp_account_ui__privacy_note");
        String keyUserPrivacy = FunResUtil.getString("fp_account_ui__privacy_user_note");
        // In Korea mode the phrases to link are fixed literals instead of resource strings, so the
        // Korea agreement resource texts must contain them exactly for the links to appear.
        if (isKorea) { // 韩国协议文本
            keyPrivacy = "개인정보 처리방침";
            keyUserPrivacy = "사용자 이용약관";
        }
        SpannableString messageSpan = new SpannableString(agreementNote);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FPHelper.openPrivacyAgreement(getContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Links are drawn in the highlight color without underline, unlike the underlined
                // tip link at the top of the screen.
                ds.setColor(Color.parseColor("#FF668ECE"));
                ds.setUnderlineText(false);
            }
        };
        try {
            int startPrivacy = agreementNote.indexOf(keyPrivacy);
            if (startPrivacy > -1) {
                messageSpan.setSpan(clickableSpan, startPrivacy, startPrivacy + keyPrivacy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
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
                messageSpan.setSpan(clickableSpan2, startUserPrivacy, startUserPrivacy + keyUserPrivacy.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Required so the two ClickableSpans receive taps; the spans must be set before setText so
        // the TextView receives the finished text.
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        textview.setText(messageSpan);
    }

    /**
     * Flips the privacy flag and its image, then recomputes isChecked as the AND of all three
     * Korea flags. Example: with user and age ticked, ticking privacy makes isChecked true;
     * unticking any one makes it false. The button look is refreshed and the result is stored in
     * the SDK flag.
     */
    private void refreshPrivacyCheckedView(ImageView imgChecked) {
        isKrCheckedPrivacy = !isKrCheckedPrivacy;
        if (isKrCheckedPrivacy) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }
        if (isKrCheckedAge && isKrCheckedUser && isKrCheckedPrivacy) {
            isChecked = true;
        } else {
            isChecked = false;
        }
        refreshNextOnClick();
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }

    /**
     * Same pattern as the privacy toggle, applied to the user flag: flip, redraw, recompute
     * isChecked from all three flags, refresh the button, store the result.
     */
    private void refreshUserCheckedView(ImageView imgChecked) {
        isKrCheckedUser = !isKrCheckedUser;
        if (isKrCheckedUser) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }
        if (isKrCheckedAge && isKrCheckedUser && isKrCheckedPrivacy) {
            isChecked = true;
        } else {
            isChecked = false;
        }
        refreshNextOnClick();
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }

    /**
     * Same pattern applied to the age flag; the three toggle methods differ only in which flag
     * they flip.
     */
    private void refreshAgeCheckedView(ImageView imgChecked) {
        isKrCheckedAge = !isKrCheckedAge;
        if (isKrCheckedAge) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }
        if (isKrCheckedAge && isKrCheckedUser && isKrCheckedPrivacy) {
            isChecked = true;
        } else {
            isChecked = false;
        }
        refreshNextOnClick();
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }

    /**
     * Single-checkbox mode: tapping flips isChecked itself with no other flags involved, then
     * refreshes the button and stores the new value in the SDK flag so a later screen starts from
     * it.
     */
    private void refreshCheckedView(ImageView imgChecked) {
        isChecked = !isChecked;
        if (isChecked) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }
        refreshNextOnClick();
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }

    /**
     * HIDE_NOT_ALWAYS asks the system to hide the keyboard unless it was explicitly forced open; a
     * missing InputMethodManager just skips the call.
     */
    private void hideKeyBoard(View view) {
        InputMethodManager manager = ((InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE));
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Builds the rounded white selector and, as a side effect, assigns the cscText field that the
     * popup and the button click later read.
     */
    private View createCountryCode(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20f));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));
        RelativeLayout rootView = new RelativeLayout(context);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackground(drawable);
        cscText = new TextView(context);
        cscText.setId(FunResUtil.generateViewId());
        cscText.setTextColor(Color.parseColor("#FF001111"));
        cscText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        cscText.setTypeface(Typeface.DEFAULT_BOLD);
        // Forcing left-to-right keeps the "+" before the digits even when the rest of the layout
        // is mirrored for right-to-left locales.
        cscText.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        String cscStr = "+" + defaultCsc;
        cscText.setText(cscStr);
        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.addRule(RelativeLayout.CENTER_VERTICAL);
        textLp.leftMargin = funSizeAdapter.realSize(18f);
        textLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        ImageView downImg = new ImageView(context);
        RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(
                funSizeAdapter.realSize(18f),
                funSizeAdapter.realSize(11f));
        ImgLoader.load("android_asset://fp_res/fp__down.png").into(downImg);
        lpImage.leftMargin = funSizeAdapter.realSize(14f);
        lpImage.topMargin = funSizeAdapter.realSize(14f);
        // The arrow sits to the right of the code text and is top-aligned with it, pushed down by
        // its top margin.
        lpImage.addRule(RelativeLayout.RIGHT_OF, cscText.getId());
        lpImage.addRule(RelativeLayout.ALIGN_TOP, cscText.getId());

        rootView.addView(cscText, textLp);
        rootView.addView(downImg, lpImage);
        return rootView;
    }

    /**
     * The list and popup are created only on the first call; later calls just show the existing
     * popup below the selector with a small gap.
     */
    private void showCscPop(View baseView, int width) {
        if (popupWindow == null) {
            CscListView listView = new CscListView(getContext());
            listView.setData(cscCountries);
            popupWindow = new PopupWindow(listView, width,
                    funSizeAdapter.realSize(400f));
            // Focusable so the popup takes touch and key focus and can be dismissed by touching
            // outside or pressing back.
            popupWindow.setFocusable(true);
            listView.setOnItemClickListener((adapterView, view, position, id) -> {
                if (cscText != null) {
                    // The tapped position indexes cscCountries directly, which relies on the list
                    // view showing the countries in the same order as that list.
                    String cscStr = "+" + cscCountries.get(position).csc;
                    cscText.setText(cscStr);
                }
                popupWindow.dismiss();
            });
        }
        popupWindow.showAsDropDown(baseView, 0, funSizeAdapter.realSize(5f));
    }


    private EditText createPhone(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20f));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));
        EditText editText = new EditText(context);
        editText.setId(FunResUtil.generateViewId());
        editText.setSingleLine();
        editText.setBackground(drawable);
        editText.setHintTextColor(Color.parseColor("#FF999999"));
        editText.setPadding(funSizeAdapter.realSize(30f), 0, funSizeAdapter.realSize(30f), 0);
        editText.setTextColor(Color.parseColor("#FF001111"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        editText.setHint(FunResUtil.getString("fp_account_ui__please_input_phone_number"));
        // Phone input type brings up the dial-style keypad; NO_FULLSCREEN keeps the keyboard from
        // replacing the screen with its full-screen editor in landscape.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        editText.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        return editText;
    }

    /**
     * Builds a plain TextView styled as the get-code button, with its background loaded through
     * ImgLoader.
     */
    private TextView createNextButton(Context context) {
        TextView textView = new TextView(context);
        textView.setId(FunResUtil.generateViewId());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ImgLoader.load("android_asset://fp_res/fp__button.png").asDrawable().into(textView);
        textView.setText(FunResUtil.getString("fp_account_ui__get_code"));
        textView.setTextColor(Color.parseColor("#FFFFAD80"));
        return textView;
    }

    /**
     * Only changes appearance: with agreement given and non-empty text the button turns white and
     * shrinks to 95% on press; otherwise it keeps the muted color with no press effect. Clicks are
     * still handled by the listener set in init either way.
     */
    private void refreshNextOnClick() {
        // Guards calls made before the button exists.
        if (nextView == null) {
            return;
        }
        if (isChecked && !etPhone.getText().toString().isEmpty()) {
            nextView.setTextColor(Color.parseColor("#FFFFFFFF"));
            addClickScale(nextView, 0.95f, 150L);
        } else {
            nextView.setTextColor(Color.parseColor("#FFFFAD80"));
            addClickScale(nextView, 1f, 0L);
        }
    }

    /**
     * Each call replaces the previous touch listener, so only the latest scale and duration apply.
     * Returning false lets the touch continue to the view's normal click handling, so the button's
     * click listener still fires.
     */
    private void addClickScale(View view, float scale, long duration) {
        if (view == null)
            return;
        view.setOnTouchListener((v, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();
                    break;
                // CANCEL is handled like UP so the button springs back even when the finger slides
                // off it.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(duration).start();
                    break;
            }
            return false;
        });
    }

    /**
     * 关闭动画
     */
    public void stopButtonAnimation() {
        // Lets the host end the button's animation, for example once the code request finishes, as
        // the click guards in init already do on their early exits.
        if (nextView != null) {
            nextView.stop();
        }
    }

    public void setOnPhoneLoginListener(OnPhoneLoginListener listener) {
        this.onPhoneLoginListener = listener;
    }

    /**
     * Callbacks for this screen: onToolbarClosed comes from OnToolbarListener, onNext receives the
     * digits without "+" and the raw phone text, and toLogin receives the type code of the tapped
     * icon.
     */
    public interface OnPhoneLoginListener extends OnToolbarListener {
        void onNext(String cscCode, String phone);

        void toLogin(int bindType);
    }
}
