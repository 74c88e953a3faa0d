/*
 * Builds a centred white card that asks for an email address and a six-digit verification code,
 * and reports the user's actions to an OnViewListener. The constructor fixes one of three modes
 * through pageType, which selects the title, hint text and button label, and whether the email can
 * be edited. initView then stacks the toolbar, hint, email field, code field with a send-code
 * label, and the submit button, each placed below the previous one by generated view ids. Taps on
 * the send label call onGetCode and taps on the button call onNext. The hosting code then drives
 * the send label through startCountDown, refreshCountDownText and stopCountDown.
 */
package com.obterex.sdk.account.view.user_center;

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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunTvUtil;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.view.widget.ButtonView;
import com.obterex.sdk.account.view.widget.OnToolbarListener;
import com.obterex.sdk.account.view.widget.ShadowViewCard2;
import com.obterex.sdk.account.view.widget.ToolbarView;

public class BindEmailView extends RelativeLayout {

    FunSizeAdapter funSizeAdapter;
    /**
     * Fixed at construction and passed unchanged to every listener callback, so one listener can
     * serve all modes. A value other than the three constants gets the non-bind title, no hint
     * text and the plain confirm button label.
     */
    private final int pageType;//类型
    public static final int TYPE_BIND_ACTION = 1;
    public static final int TYPE_CHANGE_BIND_ACTION = 2;
    public static final int TYPE_NEW_BIND_ACTION = 3;

    // 监听当前控件的回调接口
    private OnViewListener listener;
    // Email 的输入框
    private EditText emailEdit;
    // 验证码的发送按钮
    private TextView sendCodeTxt;
    // 下一步按钮
    private ButtonView nextBtn;

    /**
     * 定义接口数据
     */
    public interface OnViewListener extends OnToolbarListener {
        // 下一步
        void onNext(int pageType, String email, String code);

        // 获取验证码
        void onGetCode(int pageType, String email);
    }

    /**
     * bindInfo is read only when pageType is TYPE_CHANGE_BIND_ACTION, where its displayName fills
     * the email field, so it must be non-null in that mode and may be null in the others.
     */
    public BindEmailView(Context context, int pageType, FPUser.BindInfo bindInfo) {
        super(context);

        this.funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        this.pageType = pageType;

        // With no config, initView never runs, so emailEdit, sendCodeTxt and nextBtn stay null and
        // the view has no children; the null checks in the public methods below make calls on such
        // a view do nothing.
        if (ConfigManager.getInstance().getConfig() == null) {
            // 没有配置文件
            return;
        }
        initView(bindInfo);
    }

    /**
     * 初始化界面
     */
    private void initView(FPUser.BindInfo bindInfo) {

        RelativeLayout groupLayout = new RelativeLayout(getContext());
        LayoutParams lp_groupLayout = new LayoutParams(funSizeAdapter.realSize(737), funSizeAdapter.realSize(500));
        lp_groupLayout.addRule(CENTER_IN_PARENT);
        addView(groupLayout, lp_groupLayout);

        GradientDrawable gd_groupLayout = new GradientDrawable();
        gd_groupLayout.setShape(GradientDrawable.RECTANGLE);
        gd_groupLayout.setCornerRadius(funSizeAdapter.realSize(30));
        gd_groupLayout.setColor(Color.parseColor("#FFFFFFFF"));
        gd_groupLayout.setStroke(funSizeAdapter.realSize(2), Color.BLACK);
        groupLayout.setBackground(gd_groupLayout);

        // 显示顶部的标题栏 【绑定邮箱】
        String bindEmailTxt = "";
        // Only TYPE_BIND_ACTION gets the bind title; the change and new-bind modes, and any
        // unknown value, all use the switch title.
        if (pageType == TYPE_BIND_ACTION) {
            bindEmailTxt = FunResUtil.getString("fp_account_ui__bind_email");
        } else {
            bindEmailTxt = FunResUtil.getString("fp_account_ui__switch_bind_email");
        }
        ToolbarView bindEmailToolbarView = new ToolbarView(getContext(), bindEmailTxt, funSizeAdapter, false);
        // Children that others are placed against get a generated id, because the RelativeLayout
        // rules BELOW and END_OF refer to views by id.
        bindEmailToolbarView.setId(FunResUtil.generateViewId());
        // 【关闭按钮】回调
        bindEmailToolbarView.setOnClosedListener(view -> {
            if (listener != null) {
                listener.onToolbarClosed();
            }
        });
        groupLayout.addView(bindEmailToolbarView);

        TextView tipsView = new TextView(getContext());
        tipsView.setId(FunResUtil.generateViewId());
        LayoutParams lpTipsView = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpTipsView.addRule(BELOW, bindEmailToolbarView.getId());
        lpTipsView.setMarginStart(funSizeAdapter.realSize(95));

        String tipsText="";
        // In TYPE_BIND_ACTION the hint stays empty, but the TextView is still added because the
        // email card is anchored below it.
        if (pageType == TYPE_NEW_BIND_ACTION) {
            tipsText=FunResUtil.getString("fp_account_ui__bind_email_new_confirm");
        } else if (pageType == TYPE_CHANGE_BIND_ACTION) {
            tipsText=FunResUtil.getString("fp_account_ui__bind_email_confirm");
        }
        tipsView.setText(tipsText);
        tipsView.setTextColor(Color.parseColor("#FF999999"));
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        groupLayout.addView(tipsView, lpTipsView);


        // The email card is placed below the hint and the code card below this one, so moving or
        // removing it means updating the code card's BELOW rule.
        ShadowViewCard2 shadowViewPhone = new ShadowViewCard2(getContext(), funSizeAdapter.realSize(10), funSizeAdapter.realSize(10), funSizeAdapter.realSize(10), Color.parseColor("#20565656"), funSizeAdapter.realSize(10));
        shadowViewPhone.setId(FunResUtil.generateViewId());
        LayoutParams shadowViewPhoneLp = new LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(98));
        shadowViewPhoneLp.addRule(CENTER_HORIZONTAL);
        shadowViewPhoneLp.addRule(BELOW, tipsView.getId());
        shadowViewPhoneLp.setMarginStart(funSizeAdapter.realSize(90));
        shadowViewPhoneLp.setMarginEnd(funSizeAdapter.realSize(90));
        shadowViewPhoneLp.topMargin = funSizeAdapter.realSize(10);
        groupLayout.addView(shadowViewPhone, shadowViewPhoneLp);


        LayoutParams shadowViewPhoneTextLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shadowViewPhoneTextLp.addRule(CENTER_VERTICAL);
        shadowViewPhoneTextLp.setMarginStart(funSizeAdapter.realSize(18));

        emailEdit = new EditText(getContext());
        // 去除背景，默认是一个下划线
        emailEdit.setBackground(null);
        emailEdit.setSingleLine(true);
        emailEdit.setMaxLines(1);
        // 设置字体大小
        emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // 设置提示语
        emailEdit.setHint(FunResUtil.getString("fp_account_ui__please_input_email"));
        // 文本输入类型
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // 设置修改键盘为 Done 按钮
        emailEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        // 设置对齐方式为:水平居左
        emailEdit.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        LayoutParams emailEditLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        emailEditLp.setMargins(funSizeAdapter.realSize(20), 0, funSizeAdapter.realSize(20), 0);
        shadowViewPhone.addView(emailEdit, emailEditLp);


        ShadowViewCard2 shadowViewCode = new ShadowViewCard2(getContext(), funSizeAdapter.realSize(10), funSizeAdapter.realSize(10), funSizeAdapter.realSize(10), Color.parseColor("#20565656"), funSizeAdapter.realSize(10));
        shadowViewCode.setId(FunResUtil.generateViewId());
        LayoutParams shadowViewCodeLp = new LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(98));
        shadowViewCodeLp.addRule(CENTER_HORIZONTAL);
        shadowViewCodeLp.addRule(BELOW, shadowViewPhone.getId());
        shadowViewCodeLp.topMargin = funSizeAdapter.realSize(20);
        shadowViewCodeLp.setMarginStart(funSizeAdapter.realSize(90));
        shadowViewCodeLp.setMarginEnd(funSizeAdapter.realSize(90));
        groupLayout.addView(shadowViewCode, shadowViewCodeLp);


        // codeEdit is a local, not a field; the text watcher and the submit callback reach it only
        // through the reference their lambdas capture.
        EditText codeEdit = new EditText(getContext());
        codeEdit.setId(FunResUtil.generateViewId());
        // 去除背景，默认是一个下划线
        codeEdit.setBackground(null);
        codeEdit.setSingleLine(true);
        codeEdit.setMaxLines(1);
        codeEdit.setPadding(funSizeAdapter.realSize(20), 0, funSizeAdapter.realSize(20), 0);
        // 设置字体大小
        codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // 设置提示语
        codeEdit.setHint(FunResUtil.getString("fp_account_ui__input_verify_code"));
        // 文本输入类型
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // 设置修改键盘为 Done 按钮
        codeEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        //设置最大输入数量
        codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeEdit.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        // The code field gets a fixed width so that the divider and the send label can follow it
        // END_OF in the rest of the card.
        LayoutParams codeEditLp = new LayoutParams(funSizeAdapter.realSize(330), LayoutParams.MATCH_PARENT);
        shadowViewCode.addView(codeEdit, codeEditLp);


        View lineCodeView = new View(getContext());
        lineCodeView.setId(FunResUtil.generateViewId());
        lineCodeView.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LayoutParams lineCodeViewLp = new LayoutParams(funSizeAdapter.realSize(1), LayoutParams.MATCH_PARENT);
        // Divider and send label are chained to the end of the code field, each one END_OF the
        // previous, so the order codeEdit, divider, sendCodeTxt must be kept.
        lineCodeViewLp.addRule(END_OF, codeEdit.getId());
        lineCodeViewLp.setMargins(funSizeAdapter.realSize(20),funSizeAdapter.realSize(25),funSizeAdapter.realSize(20),funSizeAdapter.realSize(25));
        shadowViewCode.addView(lineCodeView, lineCodeViewLp);


        sendCodeTxt = new TextView(getContext());
        sendCodeTxt.setId(FunResUtil.generateViewId());
        sendCodeTxt.setTextColor(Color.parseColor("#FFFE6918"));
        sendCodeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(26));
        sendCodeTxt.setTypeface(Typeface.DEFAULT_BOLD);
        sendCodeTxt.setGravity(Gravity.CENTER);
        LayoutParams sendCodeTxtLp = new LayoutParams(funSizeAdapter.realSize(160), funSizeAdapter.realSize(90));
        sendCodeTxtLp.addRule(END_OF, lineCodeView.getId());
        sendCodeTxtLp.addRule(CENTER_VERTICAL);
        shadowViewCode.addView(sendCodeTxt, sendCodeTxtLp);
        // The label is set through FunTvUtil.autoFitMoreLine with the box width and height from
        // its layout params; refreshCountDownText and stopCountDown repeat the same call with
        // those params.
        FunTvUtil.autoFitMoreLine(sendCodeTxt, FunResUtil.getString("fp_account_ui__get_code"), sendCodeTxtLp.width, sendCodeTxtLp.height);


        // 绑定邮箱提交的按钮
        nextBtn = new ButtonView(getContext(), FunResUtil.getString("fp_account_ui__confirm_bind"), funSizeAdapter);
        nextBtn.setId(FunResUtil.generateViewId());
        nextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(32));
        // Starts in the dimmed colour; the code watcher below switches it to white only when the
        // code is exactly six characters long.
        nextBtn.setTextColor(Color.parseColor("#FFFFAD80"));

        LayoutParams lp_nextBtn = new LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(79));
        lp_nextBtn.addRule(BELOW, shadowViewCode.getId());
        lp_nextBtn.addRule(CENTER_HORIZONTAL);
        lp_nextBtn.setMarginStart(funSizeAdapter.realSize(90));
        lp_nextBtn.setMarginEnd(funSizeAdapter.realSize(90));
        lp_nextBtn.topMargin = funSizeAdapter.realSize(30);
        groupLayout.addView(nextBtn, lp_nextBtn);


        // Replaces the label given at construction with one per mode; TYPE_BIND_ACTION sets the
        // same string again.
        if (pageType == TYPE_BIND_ACTION) {//绑定邮箱操作
            nextBtn.setText(FunResUtil.getString("fp_account_ui__confirm_bind"));
        } else if (pageType == TYPE_CHANGE_BIND_ACTION) {
            // 重新绑定操作
            emailEdit.setText(bindInfo.displayName);
            emailEdit.setTextColor(Color.parseColor("#FF999999"));
            emailEdit.setEnabled(false);
            nextBtn.setText(FunResUtil.getString("fp_account_ui__next_step"));
        } else {
            //新绑邮箱
            nextBtn.setText(FunResUtil.getString("fp_account_ui__confirm"));
        }

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The LengthFilter caps input at six characters, so this check holds only for a
                // full code: typing the sixth digit turns the label white and deleting one turns
                // it back. Only the colour changes; the button stays clickable and onNext receives
                // whatever has been typed.
                if (s.length() == 6) {
                    nextBtn.setTextColor(Color.parseColor("#FFFFFFFF"));
                } else {
                    nextBtn.setTextColor(Color.parseColor("#FFFFAD80"));
                }
            }
        });

        // 设置 【下一步】按钮的回调
        nextBtn.setOnButtonClickListener(view -> {
            if (listener != null) {
                // Both strings are passed as typed, without trimming or checks; an empty field
                // gives an empty string.
                listener.onNext(pageType, emailEdit.getText().toString(), codeEdit.getText().toString());
            }
        });

        // 设置发送验证码的回调
        sendCodeTxt.setOnClickListener(view -> {
            // A tap that FPClickUtils.isFastClick rejects sends no code request and instead stops
            // the submit button's animation through stopButtonAnimation.
            if (FPClickUtils.isFastClick()) {
                stopButtonAnimation();
                return;
            }
            if (listener != null) {
                listener.onGetCode(pageType, emailEdit.getText().toString());
            }
        });
    }

    //开始倒计时操作
    public void startCountDown() {
        // Removing the click listener makes the send label ignore taps until stopCountDown
        // installs a new one; the label text is left for refreshCountDownText to change.
        if (sendCodeTxt != null) {
            sendCodeTxt.setOnClickListener(null);
        }
    }

    //计数器结束后的操作
    public void stopCountDown() {
        if (sendCodeTxt != null) {
            // Restores the original send-code label in the same box size used in initView.
            FunTvUtil.autoFitMoreLine(sendCodeTxt, FunResUtil.getString("fp_account_ui__get_code"), sendCodeTxt.getLayoutParams().width, sendCodeTxt.getLayoutParams().height);
            // The listener installed here calls onGetCode directly, without the isFastClick check
            // of the one set in initView.
            sendCodeTxt.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onGetCode(pageType, emailEdit.getText().toString());
                }
            });
        }
    }

    //刷新倒计时
    public void refreshCountDownText(String count) {
        if (sendCodeTxt != null) {
            // The count string replaces the label exactly as given; nothing here stores or checks
            // a number, so the caller decides its format and the pacing of updates.
            FunTvUtil.autoFitMoreLine(sendCodeTxt, count, sendCodeTxt.getLayoutParams().width, sendCodeTxt.getLayoutParams().height);
        }
    }

    private void hideKeyBoard(View inputView) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 停止按钮的动画效果
     */
    public void stopButtonAnimation() {
        if (nextBtn != null) {
            // ButtonView.stop is reached both from outside and from the send label's fast-click
            // branch, so either the host or a rapid tap on the send label can end the button's
            // animation.
            nextBtn.stop();
        }
    }

    /**
     * 提供外部使用的回调接口
     */
    public void setOnViewListener(OnViewListener listener) {
        // Replaces any earlier listener; passing null silences all callbacks, including the
        // toolbar's close button.
        this.listener = listener;
    }
}
