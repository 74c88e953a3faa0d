/*
 * Builds a login or unbind screen in code for an account already known from FPLoginInfo: a
 * toolbar, a tip line, a read-only account row, a password or verification-code input, a submit
 * button and, when other login types exist, a row of icons for switching method. The constructor
 * fixes fromType, where 2 switches the texts to unbind, and loginType, which picks password input
 * for 114 and a six-digit code with a get-code link otherwise; init then builds every view once.
 * Text watchers on both fields call refreshNextOnClick, which arms the button only while both
 * fields hold text. Callbacks leave through one OnPwdLoginListener, and the host drives the
 * get-code link with startCountDown, refreshCountDownText and stopCountDown.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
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

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunTvUtil;
import com.obterex.sdk.account.bean.FPLoginInfo;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.view.widget.ButtonView;
import com.obterex.sdk.account.view.widget.OnToolbarListener;
import com.obterex.sdk.account.view.widget.ShadowViewCard;
import com.obterex.sdk.account.view.widget.ToolbarView;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.ArrayList;

/**
 * 邮箱/手机登录
 */
public class SessionLoginView extends RelativeLayout {
    /**
     * Plain TextView showing the account display name, so the user cannot type into it; assigned
     * in createAccount and read both by refreshNextOnClick and by the get-code click.
     */
    private TextView etUser;
    /**
     * Holds the password or the verification code; assigned in createInput, and its text is what
     * onNext receives.
     */
    private EditText codeEdit;
    /**
     * Every pixel size in this view passes through realSize on this adapter, so layout numbers
     * below are design units, not pixels.
     */
    FunSizeAdapter funSizeAdapter;

    /**
     * Copied from defaultBindType; 114 selects password input, any other value the code input, and
     * it is passed unchanged to onNext and onGetCode.
     */
    private final int loginType;
    private final int fromType;
    private final FPLoginInfo fpLoginInfo;

    /**
     * fpLoginInfo is dereferenced at once, so it must not be null; because init runs here, all
     * views exist before any public method can be called.
     */
    public SessionLoginView(Context context, int fromType, FPLoginInfo fpLoginInfo) {
        super(context);
        this.fromType = fromType;
        this.fpLoginInfo = fpLoginInfo;
        this.loginType = fpLoginInfo.defaultBindType;
        // Must be set before init, since every layout step in init calls realSize on it.
        funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        init(context);
    }

    /**
     * Order matters: createAccount and createInput assign etUser and codeEdit, and nextView is
     * assigned, before the text watchers are attached, so refreshNextOnClick never sees null
     * fields from them. Calling init again would add a second copy of every child.
     */
    public void init(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View vBg = new View(context);
        vBg.setId(FunResUtil.generateViewId());
        // Added first so it is drawn beneath all later children and fills the whole layout.
        vBg.setBackgroundColor(Color.parseColor("#FFF2F2F2"));
        ViewGroup.LayoutParams lpBg = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(vBg, lpBg);

        String title;
        // Only fromType 2 yields the unbind title; every other value shows the login title.
        if (fromType == 2) {
            title = FunResUtil.getString("fp_account_ui__account_unbind");
        } else {
            title = FunResUtil.getString("fp_account_ui__login_current_account");
        }
        ToolbarView toolBar = new ToolbarView(context, title, funSizeAdapter, false);
        toolBar.setId(FunResUtil.generateViewId());
        // Closing is forwarded only when a listener has been set; otherwise the tap does nothing.
        toolBar.setOnClosedListener(view -> {
            if (onPwdLoginListener != null) {
                onPwdLoginListener.onToolbarClosed();
            }
        });
        addView(toolBar);

        TextView tipTxt = new TextView(getContext());
        tipTxt.setId(FunResUtil.generateViewId());
        tipTxt.setTextColor(Color.parseColor("#FF999999"));
        tipTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tipTxt.setText(FunResUtil.getString("fp_account_ui__uif_login_tips"));
        RelativeLayout.LayoutParams lpTipsTxt = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTipsTxt.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(30), funSizeAdapter.realSize(60), 0);
        lpTipsTxt.addRule(RelativeLayout.BELOW, toolBar.getId());
        addView(tipTxt, lpTipsTxt);

        ShadowViewCard shadowUser = new ShadowViewCard(context, funSizeAdapter.realSize(10), funSizeAdapter.realSize(0), funSizeAdapter.realSize(6), Color.parseColor("#05000000"));
        shadowUser.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams lpShadowUser = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(110));
        lpShadowUser.addRule(RelativeLayout.BELOW, tipTxt.getId());
        lpShadowUser.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(18), funSizeAdapter.realSize(60), 0);
        addView(shadowUser, lpShadowUser);

        // Besides building the account row, this call assigns etUser, which the watcher below
        // depends on.
        View accountView = createAccount(context);
        accountView.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams lpPhone = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(100));
        shadowUser.addView(accountView, lpPhone);

        // Also assigns codeEdit and, outside password mode, sendCodeTxt.
        View inputViw = createInput();
        inputViw.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams lpCodeSdw = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(98));
        lpCodeSdw.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpCodeSdw.addRule(RelativeLayout.BELOW, shadowUser.getId());
        lpCodeSdw.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(14), funSizeAdapter.realSize(60), 0);
        addView(inputViw, lpCodeSdw);

        String nextText;
        if (fromType == 2) {
            nextText = FunResUtil.getString("fp_account_ui__account_unbind");
        } else {
            nextText = FunResUtil.getString("fp_account_ui__login");
        }
        // Starts in the inactive colour with no click listener; refreshNextOnClick switches it on
        // once both fields have text.
        nextView = new ButtonView(context, nextText, funSizeAdapter);
        nextView.setId(FunResUtil.generateViewId());
        nextView.setTextColor(Color.parseColor("#FFFFAD80"));
        RelativeLayout.LayoutParams lpLogin = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(99));
        lpLogin.addRule(RelativeLayout.BELOW, inputViw.getId());
        lpLogin.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(64), funSizeAdapter.realSize(60), 0);
        addView(nextView, lpLogin);

        // etUser cannot be edited by the user, and its text is set in createAccount before this
        // watcher exists, so in practice the button is first armed by a change in codeEdit.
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

        // With a display name shown, typing one digit arms the button and deleting the last
        // character disarms it again.
        codeEdit.addTextChangedListener(new TextWatcher() {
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
        //其他绑定方式
        if (fpLoginInfo.getLoginType().size() > 0) {
            // Two rules of weight 1 sit around the OR label, so they split the remaining width
            // equally and keep the label centred.
            LinearLayout llLine = new LinearLayout(context);
            llLine.setId(FunResUtil.generateViewId());
            llLine.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpLine.addRule(RelativeLayout.BELOW, nextView.getId());
            lpLine.setMargins(funSizeAdapter.realSize(60), funSizeAdapter.realSize(15), funSizeAdapter.realSize(60), 0);
            addView(llLine, lpLine);

            View lineLeft = new View(context);
            lineLeft.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
            LinearLayout.LayoutParams lpLineLeft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(1));
            lpLineLeft.weight = 1;
            lpLineLeft.setMarginEnd(funSizeAdapter.realSize(34));
            llLine.addView(lineLeft, lpLineLeft);

            TextView lineText = new TextView(context);
            lineText.setText("OR");
            lineText.setTextColor(Color.parseColor("#FFC3C3C5"));
            llLine.addView(lineText);

            View lineRight = new View(context);
            lineRight.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
            LinearLayout.LayoutParams lpLineRight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(1));
            lpLineRight.weight = 1;
            lpLineRight.setMarginStart(funSizeAdapter.realSize(34));
            llLine.addView(lineRight, lpLineRight);

            // createView must run before any addThird call, because addThird adds its cells to the
            // root that createView stores.
            ThirdView thirdView = new ThirdView();
            LinearLayout llThird = thirdView.createView(context);
            llThird.setId(FunResUtil.generateViewId());
            RelativeLayout.LayoutParams lpThird = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpThird.addRule(RelativeLayout.BELOW, llLine.getId());
            lpThird.topMargin = funSizeAdapter.realSize(15);
            lpThird.setMarginStart(funSizeAdapter.realSize(60));
            lpThird.setMarginEnd(funSizeAdapter.realSize(60));
            addView(llThird, lpThird);

            // An absent bindInfo is replaced with an empty list before the loop below.
            if (fpLoginInfo.bindInfo == null) {
                fpLoginInfo.bindInfo = new ArrayList<>();
            }
            // Types 101, 102 and 114 each add one icon whose click calls toLogin with that same
            // code; any other type adds nothing, so the row can end up empty.
            for (FPUser.BindInfo item : fpLoginInfo.getLoginType()) {
                switch (item.bindType) {
                    case 101://手机
                        thirdView.addThird("android_asset://fp_res/fp__login_type_phone.png", Gravity.CENTER, view -> {
                            if (onPwdLoginListener != null) {
                                onPwdLoginListener.toLogin(101);
                            }
                        });
                        break;
                    case 102://邮箱
                        thirdView.addThird("android_asset://fp_res/fp__login_type_email.png", Gravity.CENTER, view -> {
                            if (onPwdLoginListener != null) {
                                onPwdLoginListener.toLogin(102);
                            }
                        });
                        break;
                    case 114://密码
                        thirdView.addThird("android_asset://fp_res/fp__login_type_pwd.png", Gravity.CENTER, view -> {
                            if (onPwdLoginListener != null) {
                                onPwdLoginListener.toLogin(114);
                            }
                        });
                        break;
                }
            }
        }
    }


    /**
     * Grey rounded box that shows the account; etUser is added only when getDefaultInfo returns a
     * value, otherwise the box stays empty and etUser is never attached.
     */
    private View createAccount(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20));
        drawable.setColor(Color.parseColor("#FFE7E7E7"));

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setId(FunResUtil.generateViewId());
        relativeLayout.setBackground(drawable);

        TextView cscText = new TextView(context);
        cscText.setId(FunResUtil.generateViewId());
        cscText.setTextColor(Color.parseColor("#FF999999"));
        cscText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        cscText.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.addRule(RelativeLayout.CENTER_VERTICAL);
        textLp.setMarginStart(funSizeAdapter.realSize(18));

        etUser = new TextView(context);
        etUser.setId(FunResUtil.generateViewId());
        etUser.setSingleLine();
        // The same GradientDrawable instance is set on both the container and etUser.
        etUser.setBackground(drawable);
        etUser.setGravity(Gravity.CENTER_VERTICAL);
        etUser.setPadding(funSizeAdapter.realSize(10), 0, funSizeAdapter.realSize(30), 0);
        etUser.setTextColor(Color.parseColor("#FF999999"));
        etUser.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        RelativeLayout.LayoutParams lpUser = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FPUser.BindInfo defaultInfo = fpLoginInfo.getDefaultInfo();
        if (defaultInfo != null) {
            etUser.setText(defaultInfo.displayName);
            // For type 101 the row becomes a bold prefix, "+" followed by defaultInfo.info.name,
            // then a thin divider, then etUser aligned to the end of the divider.
            if (defaultInfo.bindType == 101) {
                String cscStr = "+" + defaultInfo.info.name;
                cscText.setText(cscStr);
                relativeLayout.addView(cscText, textLp);

                View lineCodeView = new View(getContext());
                lineCodeView.setId(FunResUtil.generateViewId());
                lineCodeView.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
                RelativeLayout.LayoutParams lpLineCode = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(1), ViewGroup.LayoutParams.MATCH_PARENT);
                lpLineCode.addRule(RelativeLayout.END_OF, cscText.getId());
                lpLineCode.setMargins(funSizeAdapter.realSize(30), funSizeAdapter.realSize(25), funSizeAdapter.realSize(20), funSizeAdapter.realSize(25));
                relativeLayout.addView(lineCodeView, lpLineCode);

                // Positioning etUser after the divider keeps the name from overlapping the prefix.
                lpUser.addRule(RelativeLayout.END_OF, lineCodeView.getId());
                relativeLayout.addView(etUser, lpUser);
            } else {
                relativeLayout.addView(etUser, lpUser);
            }
        }

        return relativeLayout;
    }

    /**
     * White rounded box holding codeEdit, which fills it; the code branch also adds a get-code
     * link and divider.
     */
    private View createInput() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(20));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setId(FunResUtil.generateViewId());
        relativeLayout.setBackground(drawable);

        codeEdit = new EditText(getContext());
        codeEdit.setId(FunResUtil.generateViewId());
        codeEdit.setBackground(null);
        codeEdit.setSingleLine(true);
        codeEdit.setMaxLines(1);
        codeEdit.setPadding(funSizeAdapter.realSize(20), 0, 0, 0);
        codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // Keeps the keyboard from switching to a fullscreen editor and labels its action key Done.
        codeEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        RelativeLayout.LayoutParams lpCodeEdit = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(codeEdit, lpCodeEdit);

        // Type 114 masks the input as a password; every other type takes digits only, capped at
        // six characters by the LengthFilter, so a seventh digit is rejected.
        if (loginType == 114) {
            codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            codeEdit.setHint(FunResUtil.getString("fp_account_ui__input_pwd_hint"));
        } else {
            codeEdit.setHint(FunResUtil.getString("fp_account_ui__input_verify_code"));
            codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

            // sendCodeTxt exists only in this branch, which is why every public countdown method
            // checks it for null.
            sendCodeTxt = new TextView(getContext());
            sendCodeTxt.setId(FunResUtil.generateViewId());
            sendCodeTxt.setTextColor(Color.parseColor("#FFFE6918"));
            sendCodeTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            sendCodeTxt.setTypeface(Typeface.DEFAULT_BOLD);
            sendCodeTxt.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams lpSendCodeTxt = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(160), funSizeAdapter.realSize(90));
            lpSendCodeTxt.addRule(RelativeLayout.CENTER_VERTICAL);
            lpSendCodeTxt.addRule(RelativeLayout.ALIGN_PARENT_END);
            lpSendCodeTxt.setMarginEnd(funSizeAdapter.realSize(30));
            relativeLayout.addView(sendCodeTxt, lpSendCodeTxt);
            // Fits the get-code label into the 160 by 90 design box, using the layout params'
            // already-scaled pixel sizes.
            FunTvUtil.autoFitMoreLine(sendCodeTxt, FunResUtil.getString("fp_account_ui__get_code"), lpSendCodeTxt.width, lpSendCodeTxt.height);

            View lineCodeView = new View(getContext());
            lineCodeView.setId(FunResUtil.generateViewId());
            lineCodeView.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
            RelativeLayout.LayoutParams lpLineCode = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(1), ViewGroup.LayoutParams.MATCH_PARENT);
            lpLineCode.addRule(RelativeLayout.START_OF, sendCodeTxt.getId());
            lpLineCode.setMargins(funSizeAdapter.realSize(20), funSizeAdapter.realSize(25), funSizeAdapter.realSize(20), funSizeAdapter.realSize(25));
            relativeLayout.addView(lineCodeView, lpLineCode);

            // Sends the current loginType and the text shown in etUser, the account display name,
            // not the code field.
            sendCodeTxt.setOnClickListener(view -> {
                if (onPwdLoginListener != null) {
                    onPwdLoginListener.onGetCode(loginType, etUser.getText().toString());
                }
            });
        }
        return relativeLayout;
    }

    /**
     * Returns a padded image view loaded with the closed-eye asset; nothing attaches it or sets a
     * click listener here.
     */
    private ImageView createEye() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding = funSizeAdapter.realSize(16);
        imageView.setPadding(padding, padding, padding, padding);
        ImgLoader.load("android_asset://fp_res/fp__login_eye_false.png").into(imageView);
        return imageView;
    }

    private ButtonView nextView;
    private TextView sendCodeTxt;

    /**
     * Builds a text-only button with the button image as its drawable and the same login or unbind
     * text choice as init.
     */
    private TextView createNextButton(Context context) {
        TextView textView = new TextView(context);
        textView.setId(FunResUtil.generateViewId());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Color.parseColor("#FFFFAD80"));
        ImgLoader.load("android_asset://fp_res/fp__button.png").asDrawable().into(textView);
        if (fromType == 2) {
            textView.setText(FunResUtil.getString("fp_account_ui__account_unbind"));
        } else {
            textView.setText(FunResUtil.getString("fp_account_ui__login"));
        }
        return textView;
    }

    /**
     * With both fields non-empty the button turns white, shrinks to 0.95 over 150 ms on press and
     * calls onNext when clicked; if either is empty it goes back to the inactive colour, loses its
     * click listener and gets a scale of 1 with zero duration, so pressing shows no effect.
     */
    private void refreshNextOnClick() {
        if (nextView == null) {
            return;
        }
        if (etUser.getText().toString().isEmpty() || codeEdit.getText().toString().isEmpty()) {
            nextView.setTextColor(Color.parseColor("#FFFFAD80"));
            nextView.setOnButtonClickListener(null);
            addClickScale(nextView, 1f, 0);
        } else {
            nextView.setTextColor(Color.parseColor("#FFFFFFFF"));
            addClickScale(nextView, 0.95f, 150);
            nextView.setOnButtonClickListener(view -> {
                // Without a listener the button is stopped and no callback is made.
                if (onPwdLoginListener == null || etUser == null || codeEdit == null) {
                    nextView.stop();
                    return;
                }
                // Only the password or code is sent; the account text is not part of this
                // callback.
                onPwdLoginListener.onNext(loginType, codeEdit.getText().toString());
            });
        }
    }

    /**
     * Replaces any earlier touch listener on the view, so each call from refreshNextOnClick
     * overrides the previous scale.
     */
    private void addClickScale(View view, float scale, long duration) {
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
                    view.animate().scaleX(1).scaleY(1).setDuration(duration).start();
                    break;
            }
            // Returning false leaves the touch unconsumed, so the view's own click handling still
            // runs.
            return false;
        });
    }


    /**
     * Only detaches the get-code click so it cannot be pressed again; the visible countdown comes
     * from repeated refreshCountDownText calls until stopCountDown.
     */
    public void startCountDown() {
        if (sendCodeTxt != null) {
            sendCodeTxt.setOnClickListener(null);
        }
    }

    /**
     * Restores the get-code label and re-attaches the same onGetCode click that createInput set
     * up.
     */
    public void stopCountDown() {
        if (sendCodeTxt != null) {
            FunTvUtil.autoFitMoreLine(sendCodeTxt, FunResUtil.getString("fp_account_ui__get_code"), sendCodeTxt.getLayoutParams().width, sendCodeTxt.getLayoutParams().height);
            sendCodeTxt.setOnClickListener(view -> {
                if (onPwdLoginListener != null) {
                    onPwdLoginListener.onGetCode(loginType, etUser.getText().toString());
                }
            });
        }
    }

    /**
     * Sets the text and then refits it to the link's fixed width and height, so longer countdown
     * texts shrink to fit.
     */
    public void refreshCountDownText(String text) {
        if (sendCodeTxt != null) {
            sendCodeTxt.setText(text);
            FunTvUtil.autoFitMoreLine(sendCodeTxt, text, sendCodeTxt.getLayoutParams().width, sendCodeTxt.getLayoutParams().height);
        }
    }

    /**
     * Lets the host end the button's state after handling onNext.
     */
    public void stopButtonAnimation() {
        if (nextView != null) {
            nextView.stop();
        }
    }

    /**
     * May be set after construction; every callback site checks for null, so taps before this are
     * ignored.
     */
    public void setOnPwdLoginListener(OnPwdLoginListener onPwdLoginListener) {
        this.onPwdLoginListener = onPwdLoginListener;
    }

    private OnPwdLoginListener onPwdLoginListener;

    /**
     * onToolbarClosed comes from OnToolbarListener; onNext carries the typed secret, toLogin a
     * bind type from the icon row, onGetCode the shown account text.
     */
    public interface OnPwdLoginListener extends OnToolbarListener {

        void onNext(int loginType, String text);

        void toLogin(int type);

        void onGetCode(int loginType, String phone);
    }

}
