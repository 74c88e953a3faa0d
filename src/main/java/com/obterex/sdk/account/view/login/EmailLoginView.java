/*
 * Builds an email login screen entirely in code: a toolbar, a tip line that links to a configured
 * URL, an email field with a validity mark, a get-code button, a row of alternative login icons
 * and a consent area. Everything is created in init, which the constructor calls, and
 * RelativeLayout BELOW rules chain each block under the one before it. Consent lives in isChecked,
 * plus three flags used only in Korea. Every checkbox toggle recomputes isChecked, restyles the
 * button through refreshNextOnClick and writes the value back to the shared SDK info, so the next
 * view starts from the same choice. User actions leave the view only through OnEmailLoginListener,
 * and the button, icons and close control do nothing until one is set.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.graphics.Color;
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
import com.obterex.sdk.account.utils.FPHelper;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.widget.ButtonView;
import com.obterex.sdk.account.view.widget.OnToolbarListener;
import com.obterex.sdk.account.view.widget.ShadowViewCard;
import com.obterex.sdk.account.view.widget.ToolbarView;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.ArrayList;
import java.util.List;

public class EmailLoginView extends RelativeLayout {

    /**
     * The email input. emailValid reads it after every edit, and its raw text goes to onNext when
     * the button is clicked.
     */
    private EditText etEmail;
    /**
     * The get-code button. refreshNextOnClick sets its text colour and press animation from
     * consent and email validity, and every rejected click resets it with stop().
     */
    private ButtonView nextView;
    /**
     * A check mark inside the input card. It starts hidden and is shown only while emailValid
     * returns true.
     */
    private ImageView ivValid;

    /**
     * Receives the next, close and alternative-login events. It is null until
     * setOnEmailLoginListener is called, and while it is null every handler returns without doing
     * anything.
     */
    private OnEmailLoginListener onEmailLoginListener;

    /**
     * The consent gate for the button. Outside Korea one checkbox toggles it directly. In Korea it
     * is recomputed as true only when all three flags below are true.
     */
    private boolean isChecked = false;
    /**
     * Consent flags used only in Korea, each toggled by its own checkbox. All three start equal to
     * the shared default agreement value.
     */
    private boolean isKrCheckedPrivacy = false;
    private boolean isKrCheckedUser = false;
    private boolean isKrCheckedAge = false;

    /**
     * The size converter for this view. Every pixel size, margin and text size here goes through
     * realSize or realSizeF on this one instance, so all parts of the layout scale the same way.
     */
    FunSizeAdapter funSizeAdapter = FunSizeAdapter.obtain(1332, 750);

    /**
     * bindSupportTypeList decides which alternative login icons appear, and a null list shows
     * none.
     */
    public EmailLoginView(Context context, List<Integer> bindSupportTypeList) {
        super(context);
        init(context, bindSupportTypeList);
    }

    public void init(final Context context, List<Integer> bindSupportTypeList) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The stored default agreement seeds every consent flag. A toggle made in an earlier
        // instance of this view therefore carries over, because the toggle methods write isChecked
        // back to this same field.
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

        // The grey backdrop fills the whole view and is added first, so it is drawn beneath every
        // later child.
        View vBg = new View(context);
        vBg.setId(FunResUtil.generateViewId());
        vBg.setBackgroundColor(Color.parseColor("#FFF2F2F2"));
        ViewGroup.LayoutParams lpBg = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(vBg, lpBg);

        ToolbarView toolBar = new ToolbarView(context, FunResUtil.getString("fp_account_ui__login_email"), funSizeAdapter, false);
        toolBar.setId(FunResUtil.generateViewId());
        // Closing the toolbar is forwarded unchanged to the listener. Without a listener the close
        // tap has no effect.
        toolBar.setOnClosedListener(v -> {
            if (onEmailLoginListener != null) {
                onEmailLoginListener.onToolbarClosed();
            }
        });
        addView(toolBar);

        // The tip text is centred horizontally and placed directly under the toolbar through the
        // toolbar's generated id.
        LayoutParams lpTipsLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTipsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpTipsLayout.addRule(RelativeLayout.BELOW, toolBar.getId());
        TextView tipsView = new TextView(getContext());
        tipsView.setId(FunResUtil.generateViewId());
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(24f));
        tipsView.setTextColor(Color.parseColor("#FF999999"));
        addView(tipsView, lpTipsLayout);

        // The CN area uses its own account-name string, and the shared tip suffix is appended
        // after it to form tipsText.
        String tipsKey;
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            tipsKey = FunResUtil.getString("fp_account_ui__obterex_account_cn");
        } else {
            tipsKey = FunResUtil.getString("fp_account_ui__obterex_account");
        }
        String tipsText = tipsKey + FunResUtil.getString("fp_account_ui__login_kg_tips");
        SpannableString messageSpan = new SpannableString(tipsText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FPHelper.openBrowser(getContext(), ConfigManager.getInstance().getConfig().tipsUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        // tipsText starts with tipsKey, so start is 0 and only the account-name prefix becomes the
        // underlined link that opens tipsUrl from the current config. The suffix stays plain text.
        try {
            int start = tipsText.indexOf(tipsKey);
            if (start >= 0) {
                messageSpan.setSpan(clickableSpan, start, start + tipsKey.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // LinkMovementMethod routes taps to the ClickableSpan. Without it the link would be drawn
        // but never fire.
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());
        tipsView.setText(messageSpan);

        // The card is also anchored below the toolbar and holds both the email input and the
        // validity mark.
        ShadowViewCard shadowViewCard = new ShadowViewCard(context,
                funSizeAdapter.realSize(10f), funSizeAdapter.realSize(0f), funSizeAdapter.realSize(6f), Color.parseColor("#05000000"));
        shadowViewCard.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams lpShadow = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(110f));
        lpShadow.addRule(RelativeLayout.BELOW, toolBar.getId());
        lpShadow.setMargins(funSizeAdapter.realSize(60f), funSizeAdapter.realSize(80f), funSizeAdapter.realSize(60f), 0);

        // createInput already assigns an id, and this line replaces it with a fresh one.
        etEmail = createInput(context);
        etEmail.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams lpPhone = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(100f));

        addView(shadowViewCard, lpShadow);
        shadowViewCard.addView(etEmail, lpPhone);

        ivValid = new ImageView(context);
        RelativeLayout.LayoutParams lpValid = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(44f), funSizeAdapter.realSize(44f));
        lpValid.addRule(RelativeLayout.ALIGN_PARENT_END);
        lpValid.addRule(RelativeLayout.CENTER_VERTICAL);
        lpValid.setMarginEnd(funSizeAdapter.realSize(funSizeAdapter.realSize(28f)));
        shadowViewCard.addView(ivValid, lpValid);
        // The mark image is loaded once and then hidden. From then on, afterTextChanged only
        // switches its visibility.
        ImgLoader.load("android_asset://fp_res/fp__valid.png").into(ivValid);
        ivValid.setVisibility(View.GONE);

        // The initial orange text matches the colour refreshNextOnClick uses for the not-ready
        // state. No touch listener exists until the first refresh, which happens on the first text
        // edit or checkbox toggle.
        nextView = new ButtonView(context, FunResUtil.getString("fp_account_ui__get_code"), funSizeAdapter);
        nextView.setId(FunResUtil.generateViewId());
        nextView.setTextColor(Color.parseColor("#FFFFAD80"));
        RelativeLayout.LayoutParams lpLogin = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(99f));
        lpLogin.addRule(RelativeLayout.BELOW, shadowViewCard.getId());
        lpLogin.setMargins(funSizeAdapter.realSize(60f), funSizeAdapter.realSize(116f), funSizeAdapter.realSize(60f), 0);
        addView(nextView, lpLogin);
        nextView.setOnButtonClickListener(v -> {
            // The checks run in order: consent first, then the fast-click guard. Each early exit
            // calls stop() on the button before returning, so only a click that passes both
            // reaches the listener.
            if (!isChecked) {
                FPToast.show(FunResUtil.getString("fp_account_ui__non_agreement_toast"), false);
                nextView.stop();
                return;
            }

            if (FPClickUtils.isFastClick()) {
                nextView.stop();
                FunLog.e("[EmailLoginView|getCode] fast click");
                return;
            }

            // The email is not checked again here. Whatever text the field holds goes to onNext,
            // and validity only affects the button's colour and press feedback.
            if (onEmailLoginListener != null) {
                onEmailLoginListener.onNext(etEmail.getText().toString());
            }
        });

        // After every edit the validity mark and the button styling are recomputed. Only
        // afterTextChanged does any work.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ivValid.setVisibility(emailValid() ? VISIBLE : GONE);
                refreshNextOnClick();
            }
        });

        // The OR separator row sits 15 units below the button. Two 1-unit lines, each with weight
        // 1, share the width left beside the text, with a 34-unit gap on each side of it.
        LinearLayout llLine = new LinearLayout(context);
        llLine.setId(FunResUtil.generateViewId());
        llLine.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lpLine = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpLine.addRule(RelativeLayout.BELOW, nextView.getId());
        lpLine.setMargins(funSizeAdapter.realSize(60f), funSizeAdapter.realSize(15f), funSizeAdapter.realSize(60f), 0);
        addView(llLine, lpLine);

        View lineLeft = new View(context);
        lineLeft.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LinearLayout.LayoutParams lpLineLeft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(1f));
        lpLineLeft.weight = 1;
        lpLineLeft.setMarginEnd(funSizeAdapter.realSize(34f));
        llLine.addView(lineLeft, lpLineLeft);

        TextView lineText = new TextView(context);
        lineText.setText("OR");
        lineText.setTextColor(Color.parseColor("#FFC3C3C5"));
        llLine.addView(lineText);

        View lineRight = new View(context);
        lineRight.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LinearLayout.LayoutParams lpLineRight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(1f));
        lpLineRight.weight = 1;
        lpLineRight.setMarginStart(funSizeAdapter.realSize(34f));
        llLine.addView(lineRight, lpLineRight);

        // The ThirdView container is placed in the layout first, and the loop below appends icons
        // to it.
        ThirdView thirdView = new ThirdView();
        LinearLayout llThird = thirdView.createView(context);
        llThird.setId(FunResUtil.generateViewId());
        LayoutParams lpThird = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpThird.addRule(RelativeLayout.BELOW, llLine.getId());
        lpThird.topMargin = funSizeAdapter.realSize(20f);
        lpThird.setMarginStart(funSizeAdapter.realSize(60f));
        lpThird.setMarginEnd(funSizeAdapter.realSize(60f));
        addView(llThird, lpThird);

        // A null list is replaced by an empty one, so the loop runs zero times and no icons are
        // added.
        if (bindSupportTypeList == null) {
            bindSupportTypeList = new ArrayList<>();
        }
        // Each recognised type code adds one centred icon whose click passes that same code to
        // toLogin. Codes without a case are skipped, and a code listed twice adds two icons.
        for (int type : bindSupportTypeList) {
            switch (type) {
                case 10:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_facebook.png", Gravity.CENTER, view -> {
                        if (onEmailLoginListener != null) {
                            onEmailLoginListener.toLogin(10);
                        }
                    });
                    break;
                case 13:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_google.png", Gravity.CENTER, view -> {
                        if (onEmailLoginListener != null) {
                            onEmailLoginListener.toLogin(13);
                        }
                    });
                    break;
                case 16:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_tw.png", Gravity.CENTER, view -> {
                        if (onEmailLoginListener != null) {
                            onEmailLoginListener.toLogin(16);
                        }
                    });
                    break;
                case 101:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_phone.png", Gravity.CENTER, view -> {
                        if (onEmailLoginListener != null) {
                            onEmailLoginListener.toLogin(101);
                        }
                    });
                    break;
                case 114:
                    thirdView.addThird("android_asset://fp_res/fp__login_type_pwd.png", Gravity.CENTER, view -> {
                        if (onEmailLoginListener != null) {
                            onEmailLoginListener.toLogin(114);
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        // Korea needs three separate consent checkboxes instead of a single one
        if (ConfigManager.getInstance().isKorea()) {
            // The Korean block takes the place of the single checkbox row. Both variants anchor
            // below llThird with an 80-unit start margin, but they use different top margins.
            LinearLayout draw = drawKoreaPrivacy();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, llThird.getId());
            params.topMargin = funSizeAdapter.realSize(28f);
            params.setMarginStart(funSizeAdapter.realSize(80f));
            addView(draw, params);
        }
        else {
            // Outside Korea the consent row is one checkbox image that toggles isChecked, followed
            // by the agreement note with its two links.
            RelativeLayout llPrivacy = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, llThird.getId());
            params.topMargin = funSizeAdapter.realSize(40f);
            params.setMarginStart(funSizeAdapter.realSize(80f));
            addView(llPrivacy, params);

            ImageView imgChecked = new ImageView(context);
            imgChecked.setId(FunResUtil.generateViewId());
            imgChecked.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
            llPrivacy.addView(imgChecked, lp);
            // The first image matches isChecked as seeded from the shared default, and
            // refreshCheckedView swaps it on each tap.
            if (isChecked) {
                ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
            }
            else {
                ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
            }
            imgChecked.setOnClickListener(v -> refreshCheckedView(imgChecked));

            TextView txtPrivacy = new TextView(context);
            txtPrivacy.setTextColor(Color.parseColor("#FF999999"));
            // Passing false makes the link keys come from string resources rather than the fixed
            // Korean literals.
            setPrivacyText(txtPrivacy, FunResUtil.getString("fp_account_ui__user_agreement_note"), false);
            txtPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(24f));
            txtPrivacy.setIncludeFontPadding(false);
            txtPrivacy.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams lpCheckedTxt = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpCheckedTxt.setMarginStart(funSizeAdapter.realSize(18f));
            lpCheckedTxt.topMargin = funSizeAdapter.realSize(2f);
            // END_OF places the text after the checkbox, which is why imgChecked needs a generated
            // id.
            lpCheckedTxt.addRule(END_OF, imgChecked.getId());
            llPrivacy.addView(txtPrivacy, lpCheckedTxt);
        }
    }

    /**
     * Returns a vertical block of two rows. The first row holds the privacy and user-terms
     * checkboxes side by side, each followed by its text. The second row holds the checkbox backed
     * by isKrCheckedAge. Each checkbox shows its flag's current state and toggles through its own
     * refresh method. Every text is built by setPrivacyText with isKorea true, so links appear
     * only where the fixed Korean keys occur in the note.
     */
    private LinearLayout drawKoreaPrivacy() {
        LinearLayout layoutRoot = new LinearLayout(this.getContext());
        layoutRoot.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layoutPrivacy = new LinearLayout(this.getContext());
        layoutPrivacy.setOrientation(LinearLayout.HORIZONTAL);
        layoutPrivacy.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutRoot.addView(layoutPrivacy);
        {
            ImageView imgChecked = new ImageView(this.getContext());
            imgChecked.setId(FunResUtil.generateViewId());
            imgChecked.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
            layoutPrivacy.addView(imgChecked, lp1);
            // The image reflects the current flag, so a block built after a toggle shows the saved
            // state.
            if (isKrCheckedPrivacy) {
                ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
            } else {
                ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
            }
            imgChecked.setOnClickListener(v -> refreshPrivacyCheckedView(imgChecked));

            TextView txtPrivacy1 = new TextView(this.getContext());
            txtPrivacy1.setTextColor(Color.parseColor("#FF999999"));
            setPrivacyText(txtPrivacy1, FunResUtil.getString("fp_account_ui__user_agreement_privacy"), true);
            txtPrivacy1.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22f));
            txtPrivacy1.setIncludeFontPadding(false);
            txtPrivacy1.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(funSizeAdapter.realSize(18f));
            lp.topMargin = funSizeAdapter.realSize(2f);
            layoutPrivacy.addView(txtPrivacy1, lp);

            // The second checkbox gets an 18-unit start margin to separate it from the first
            // checkbox's text in the same row.
            ImageView imgChecked2 = new ImageView(this.getContext());
            imgChecked2.setId(FunResUtil.generateViewId());
            imgChecked2.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
            lp2.setMarginStart(funSizeAdapter.realSize(18f));
            layoutPrivacy.addView(imgChecked2, lp2);
            if (isKrCheckedUser) {
                ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked2);
            } else {
                ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked2);
            }
            imgChecked2.setOnClickListener(v -> refreshUserCheckedView(imgChecked2));

            TextView txtPrivacy2 = new TextView(this.getContext());
            txtPrivacy2.setTextColor(Color.parseColor("#FF999999"));
            setPrivacyText(txtPrivacy2, FunResUtil.getString("fp_account_ui__user_agreement_user"), true);
            txtPrivacy2.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22f));
            txtPrivacy2.setIncludeFontPadding(false);
            txtPrivacy2.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp4.setMarginStart(funSizeAdapter.realSize(18f));
            lp4.topMargin = funSizeAdapter.realSize(2f);
            layoutPrivacy.addView(txtPrivacy2, lp4);
        }

        LinearLayout layoutAge = new LinearLayout(this.getContext());
        layoutAge.setOrientation(LinearLayout.HORIZONTAL);
        // The top padding puts a 10-unit gap between the second row and the first.
        layoutAge.setPadding(0, funSizeAdapter.realSize(10f), 0, 0);
        layoutAge.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutRoot.addView(layoutAge);
        {
            ImageView imgChecked = new ImageView(this.getContext());
            imgChecked.setId(FunResUtil.generateViewId());
            imgChecked.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(funSizeAdapter.realSize(34f), funSizeAdapter.realSize(34f));
            layoutAge.addView(imgChecked, lp1);
            if (isKrCheckedAge) {
                ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
            } else {
                ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
            }
            imgChecked.setOnClickListener(v -> refreshAgeCheckedView(imgChecked));

            TextView txtPrivacyAge = new TextView(this.getContext());
            txtPrivacyAge.setTextColor(Color.parseColor("#FF999999"));
            setPrivacyText(txtPrivacyAge, FunResUtil.getString("fp_account_ui__user_agreement_all"), true);
            txtPrivacyAge.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(22f));
            txtPrivacyAge.setIncludeFontPadding(false);
            txtPrivacyAge.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp15 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp15.setMarginStart(funSizeAdapter.realSize(18f));
            lp15.topMargin = funSizeAdapter.realSize(2f);
            layoutAge.addView(txtPrivacyAge, lp15);
        }

        return layoutRoot;
    }

    /**
     * Makes the first occurrence of keyPrivacy and of keyUserPrivacy inside agreementNote into
     * blue, non-underlined links. One opens the privacy agreement and the other opens the user
     * agreement. For example, in "Agree to Terms and Privacy" with key "Privacy", indexOf gives
     * 19, so the span covers 19 to 26. When a key is absent, indexOf returns -1 and that part
     * stays plain text.
     */
    private void setPrivacyText(TextView textview, String agreementNote, boolean isKorea) {
        String keyPrivacy = FunResUtil.getString("fp_account_ui__privacy_note");
        String keyUserPrivacy = FunResUtil.getString("fp_account_ui__privacy_user_note");
        // In Korea mode, fixed Korean literals replace the resource keys. The note must contain
        // those exact characters for any link to appear.
        if (isKorea) {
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
                ds.setColor(Color.parseColor("#FF668ECE"));
                ds.setUnderlineText(false);
            }
        };
        try {
            int startPrivacy = agreementNote.indexOf(keyPrivacy);
            if (startPrivacy > -1) {
                // The span end is the start plus the key length, so the link covers exactly the
                // matched key text.
                messageSpan.setSpan(clickableSpan, startPrivacy, keyPrivacy.length() + startPrivacy, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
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
                messageSpan.setSpan(clickableSpan2, startUserPrivacy, keyUserPrivacy.length() + startUserPrivacy, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // As with the tip line, LinkMovementMethod is required for the two spans to receive
        // clicks.
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        textview.setText(messageSpan);
    }

    /**
     * Builds the single-line email field. It has a white background with rounded corners, an email
     * keyboard and a Done action that keeps the keyboard from going fullscreen. The end padding of
     * 80 units, larger than the start padding of 30, keeps typed text clear of the 44-unit
     * validity mark at the card's end.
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
        editText.setPaddingRelative(funSizeAdapter.realSize(30f), 0, funSizeAdapter.realSize(80f), 0);
        editText.setTextColor(Color.parseColor("#FF001111"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        editText.setHint(FunResUtil.getString("fp_account_ui__hint_login_email"));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return editText;
    }

    /**
     * Builds a centred text view with the get-code label in the same orange as the not-ready
     * button, and loads its button image as the background.
     */
    private TextView createNextButton(Context context) {
        TextView textView = new TextView(context);
        textView.setId(FunResUtil.generateViewId());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        ImgLoader.load("android_asset://fp_res/fp__button.png").asDrawable().into(textView);
        textView.setText(FunResUtil.getString("fp_account_ui__get_code"));
        textView.setTextColor(Color.parseColor("#FFFFAD80"));
        return textView;
    }

    /**
     * The ready styling needs both consent and a valid email. It sets white text and a press
     * shrink to 95% over 150 ms. Otherwise the text is orange and the scale is 1 with zero
     * duration, so pressing shows no visible change. The method returns early while nextView is
     * null.
     */
    private void refreshNextOnClick() {
        if (nextView == null) {
            return;
        }
        if (isChecked && emailValid()) {
            nextView.setTextColor(Color.parseColor("#FFFFFFFF"));
            addClickScale(nextView, 0.95f, 150L);
        }
        else {
            nextView.setTextColor(Color.parseColor("#FFFFAD80"));
            addClickScale(nextView, 1f, 0L);
        }
    }

    /**
     * Flips the privacy flag, swaps its image, then recomputes isChecked as the AND of all three
     * Korea flags. For example, with user and age already checked, ticking privacy makes isChecked
     * true, and unticking any one flag makes it false. Only the combined value is saved as the
     * shared default, so a later view re-seeds all three flags from it.
     */
    private void refreshPrivacyCheckedView(ImageView imgChecked) {
        isKrCheckedPrivacy = !isKrCheckedPrivacy;
        if (isKrCheckedPrivacy) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        }
        else {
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
     * Same steps as refreshPrivacyCheckedView, but it flips the user-terms flag and updates the
     * second image in the first row.
     */
    private void refreshUserCheckedView(ImageView imgChecked) {
        isKrCheckedUser = !isKrCheckedUser;
        if (isKrCheckedUser) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        }
        else {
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
     * Same steps again for the flag in the second row. isChecked becomes true only when this flag
     * and the other two are all set.
     */
    private void refreshAgeCheckedView(ImageView imgChecked) {
        isKrCheckedAge = !isKrCheckedAge;
        if (isKrCheckedAge) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        }
        else {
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
     * Outside Korea the single checkbox flips isChecked directly. The method then swaps the image,
     * restyles the button and stores the new value as the shared default.
     */
    private void refreshCheckedView(ImageView imgChecked) {
        isChecked = !isChecked;
        if (isChecked) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(imgChecked);
        }
        else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(imgChecked);
        }
        refreshNextOnClick();
        FPAccountSDK.getInstance().getFpInfo().isDefaultPrivacyAgree = isChecked;
    }

    /**
     * Sets a touch listener that scales the view to the given factor on press and back to 1 on
     * release or cancel. Returning false leaves the event unconsumed, so the button's own click
     * handling still runs. A View keeps a single OnTouchListener, so each refresh replaces the
     * previous one instead of adding another.
     */
    private void addClickScale(View view, final float scale, final long duration) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(duration).start();
                    break;
            }
            return false;
        });
    }

    private boolean emailValid() {
        final String rule = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        return !etEmail.getText().toString().isEmpty() && etEmail.getText().toString().matches(rule);
    }

    /**
     * Lets the owner call stop() on the button from outside. It does nothing if the button was
     * never created.
     */
    public void stopButtonAnimation() {
        if (nextView != null) {
            nextView.stop();
        }
    }

    /**
     * Each call replaces the previous listener, and passing null turns all forwarded events back
     * into no-ops.
     */
    public void setOnEmailLoginListener(OnEmailLoginListener onEmailLoginListener) {
        this.onEmailLoginListener = onEmailLoginListener;
    }

    /**
     * onNext receives the raw field text, and toLogin receives the type code bound to the tapped
     * icon. The close event goes through onToolbarClosed, which this interface inherits from
     * OnToolbarListener.
     */
    public interface OnEmailLoginListener extends OnToolbarListener {

        void onNext(String email);

        void toLogin(int loginType);
    }
}
