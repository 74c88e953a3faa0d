/*
 * Builds a centred phone-binding card entirely in code, in one of three modes chosen by pageType:
 * binding a phone, showing the currently bound phone before a change, or entering the new phone.
 * The constructor reads the default area code and the area-code list from ConfigManager, stacks a
 * title bar, a hint line, a phone row with an area-code picker, a verification-code row with a
 * send link, and a next button, then wires their clicks to an OnViewListener. The view sends no
 * requests itself; it passes the area code without its plus sign, the phone text and the code text
 * to onGetCode or onNext. The host sets the listener after construction, drives the send link
 * through startCountDown, refreshCountDownText and stopCountDown, and ends the next button's
 * animation with stopButtonAnimation.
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunTvUtil;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.view.login.CscListView;
import com.obterex.sdk.account.view.widget.ButtonView;
import com.obterex.sdk.account.view.widget.OnToolbarListener;
import com.obterex.sdk.account.view.widget.ShadowViewCard2;
import com.obterex.sdk.account.view.widget.ToolbarView;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.List;

/**
 * 绑定手机
 */
public class BindPhoneView extends RelativeLayout {

    /**
     * Shows the area code as "+" followed by the code; the listeners strip every "+" from this
     * text to get the code they report.
     */
    private TextView cscText;
    /**
     * Phone number input; it is filled and disabled in change mode, so the bound number is shown
     * but cannot be edited.
     */
    private EditText phoneEdit;
    /**
     * Send-code link; its click listener is removed while a countdown runs and restored by
     * stopCountDown.
     */
    private TextView sendCodeTxt;
    /**
     * Confirm or next button; its text colour signals whether a full 6-digit code has been typed.
     */
    private ButtonView nextBtn;
    /**
     * Every pixel size in this view is a design value passed through realSize or realSizeF of this
     * adapter.
     */
    FunSizeAdapter funSizeAdapter = FunSizeAdapter.obtain(1332, 750);

    /**
     * Set by setOnViewListener after construction; each callback checks it for null, so clicks
     * before it is set do nothing.
     */
    private OnViewListener listener;

    // 区域码列表
    private List<FPConfig.CscCountry> cscCountries = null;

    // 默认区域码
    private String defaultCsc = "";

    // cscPop
    PopupWindow popupWindow;

    // 绑定手机界面
    public static final int TYPE_BIND_ACTION = 1;
    // 更换绑定界面
    public static final int TYPE_CHANGE_BIND_ACTION = 2;
    // 更换绑定新手机界面
    public static final int TYPE_NEW_BIND_ACTION = 3;

    /**
     * Read by the click listeners and passed back as the type argument of onNext and onGetCode, so
     * the host knows which mode the input came from.
     */
    private final int pageType;

    /**
     * bindInfo is read only in TYPE_CHANGE_BIND_ACTION mode, where it and its info field must be
     * non-null. Any pageType other than 1 or 2 follows the new-phone branches.
     */
    public BindPhoneView(Context context, int pageType, FPUser.BindInfo bindInfo) {
        super(context);
        this.pageType = pageType;
        // With no config loaded, the constructor stops here and builds no child views. cscText,
        // sendCodeTxt and nextBtn then stay null, which is why the public methods below null-check
        // them.
        if (ConfigManager.getInstance().getConfig() == null) {
            return;
        }
        // These values are copied once at construction, so later config changes do not reach this
        // view or its pop-up list.
        defaultCsc = ConfigManager.getInstance().getConfig().defaultMobileCsc;
        cscCountries = ConfigManager.getInstance().getConfig().getCscList();
        // 容器
        RelativeLayout group = new RelativeLayout(getContext());
        // The card is 737 by 500 design units and centred in this full view, which acts as the
        // backdrop.
        RelativeLayout.LayoutParams groupLp = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(737), funSizeAdapter.realSize(500));
        groupLp.addRule(CENTER_IN_PARENT);
        addView(group, groupLp);

        // 背景图
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(funSizeAdapter.realSize(30));
        gradientDrawable.setColor(Color.parseColor("#FFFFFFFF"));
        gradientDrawable.setStroke(funSizeAdapter.realSize(2), Color.BLACK);
        group.setBackground(gradientDrawable);

        // 标题，和底部布局
        String titleStr = "";
        String bottomStr = "";
        // Picks the title string. Any value other than 1 or 2 falls to the last branch, so it gets
        // the new-phone title.
        if (pageType == TYPE_BIND_ACTION) {
            titleStr = FunResUtil.getString("fp_account_ui__bind_phone");
        } else if (pageType == TYPE_CHANGE_BIND_ACTION) {
            titleStr = FunResUtil.getString("fp_account_ui__switch_bind_phone");
        } else {
            titleStr = FunResUtil.getString("fp_account_ui__switch_bind_phone_new");
        }

        // 头部
        ToolbarView toolbarBindPhone = new ToolbarView(getContext(), titleStr, funSizeAdapter,false);
        toolbarBindPhone.setId(FunResUtil.generateViewId());
        // Closing the toolbar is passed on to the host through onToolbarClosed, which
        // OnViewListener inherits from OnToolbarListener.
        toolbarBindPhone.setOnClosedListener(v -> {
            if (listener != null) {
                listener.onToolbarClosed();
            }
        });
        group.addView(toolbarBindPhone);


        // 底部提示
        TextView bottomTxt = new TextView(getContext());
        bottomTxt.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams txtLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Generated ids are needed because every row is placed with BELOW or RIGHT_OF rules
        // against the view above or beside it: toolbar, hint, phone row, code row, then button.
        txtLp.addRule(BELOW, toolbarBindPhone.getId());
        txtLp.setMarginStart(funSizeAdapter.realSize(95));
        // In bind mode bottomStr stays empty, so the hint line still takes its place in the layout
        // but shows no text.
        if (pageType == TYPE_NEW_BIND_ACTION) {
            bottomStr = FunResUtil.getString("fp_account_ui__bind_phone_new_confirm");
        } else if (pageType == TYPE_CHANGE_BIND_ACTION) {
            bottomStr = FunResUtil.getString("fp_account_ui__bind_phone_confirm");
        }
        bottomTxt.setText(bottomStr);
        bottomTxt.setTextColor(Color.parseColor("#FF999999"));
        bottomTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        group.addView(bottomTxt, txtLp);

        // 手机号输入框
        ShadowViewCard2 phoneLayout = new ShadowViewCard2(getContext(), funSizeAdapter.realSize(10), funSizeAdapter.realSize(10),funSizeAdapter.realSize(10), Color.parseColor("#20565656"), funSizeAdapter.realSize(10));
        phoneLayout.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams phoneLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(98));
        phoneLp.addRule(CENTER_HORIZONTAL);
        phoneLp.addRule(BELOW, bottomTxt.getId());
        phoneLp.setMarginStart(funSizeAdapter.realSize(90));
        phoneLp.setMarginEnd(funSizeAdapter.realSize(90));
        phoneLp.topMargin = funSizeAdapter.realSize(10);
        group.addView(phoneLayout, phoneLp);

        // 区域码
        cscText = new TextView(getContext());
        cscText.setId(FunResUtil.generateViewId());
        cscText.setTextColor(Color.parseColor("#FF001111"));
        cscText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        cscText.setTypeface(Typeface.DEFAULT_BOLD);
        // Forces left-to-right layout so that "+code" keeps the plus sign first in right-to-left
        // locales.
        cscText.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        RelativeLayout.LayoutParams cscTextLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cscTextLp.addRule(CENTER_VERTICAL);
        cscTextLp.addRule(ALIGN_PARENT_LEFT);
        cscTextLp.leftMargin = funSizeAdapter.realSize(18);
        phoneLayout.addView(cscText, cscTextLp);

        // 向下箭头留给icon
        ImageView downImage = new ImageView(getContext());
        downImage.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams downImgLp = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(18), funSizeAdapter.realSize(11));
        // The arrow's top margin and ALIGN_TOP on cscText place it next to the area-code text. It
        // opens the same picker as the text in both editable modes.
        ImgLoader.load("android_asset://fp_res/fp__down.png").into(downImage);
        downImgLp.leftMargin = funSizeAdapter.realSize(8);
        downImgLp.topMargin = funSizeAdapter.realSize(14);
        downImgLp.addRule(RelativeLayout.RIGHT_OF, cscText.getId());
        downImgLp.addRule(RelativeLayout.ALIGN_TOP, cscText.getId());

        phoneLayout.addView(downImage, downImgLp);

        // 竖线
        View vView = new View(getContext());
        vView.setId(FunResUtil.generateViewId());
        vView.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        RelativeLayout.LayoutParams vLp = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(1), LayoutParams.MATCH_PARENT);
        vLp.addRule(RelativeLayout.RIGHT_OF, downImage.getId());
        vLp.setMargins(funSizeAdapter.realSize(20), funSizeAdapter.realSize(25), funSizeAdapter.realSize(20), funSizeAdapter.realSize(25));
        phoneLayout.addView(vView, vLp);

        // 电话号码输入框
        phoneEdit = new EditText(getContext());
        // Removing the default background leaves the ShadowViewCard2 row as the only visible box.
        // The phone keypad comes from TYPE_CLASS_PHONE.
        phoneEdit.setBackground(null);
        phoneEdit.setSingleLine(true);
        phoneEdit.setMaxLines(1);
        phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        phoneEdit.setHint(FunResUtil.getString("fp_account_ui__please_input_phone_number"));
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // IME_FLAG_NO_FULLSCREEN keeps the keyboard from covering the card with a full-screen
        // editor in landscape, and ACTION_DONE shows a Done key.
        phoneEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        phoneEdit.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        RelativeLayout.LayoutParams phoneEditLp = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(370), LayoutParams.MATCH_PARENT);
        phoneEditLp.addRule(RelativeLayout.RIGHT_OF, vView.getId());
        phoneLayout.addView(phoneEdit, phoneEditLp);

        // 验证码输入框
        ShadowViewCard2 codeEditLayout = new ShadowViewCard2(getContext(),  funSizeAdapter.realSize(10), funSizeAdapter.realSize(10),funSizeAdapter.realSize(10), Color.parseColor("#20565656"), funSizeAdapter.realSize(10));
        codeEditLayout.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams codeLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(98));
        codeLp.addRule(CENTER_HORIZONTAL);
        codeLp.addRule(BELOW, phoneLayout.getId());
        codeLp.setMarginStart(funSizeAdapter.realSize(90));
        codeLp.setMarginEnd(funSizeAdapter.realSize(90));
        codeLp.topMargin = funSizeAdapter.realSize(20);
        group.addView(codeEditLayout, codeLp);

        // 验证码输入框
        EditText codeEdit = new EditText(getContext());
        codeEdit.setId(FunResUtil.generateViewId());
        codeEdit.setBackground(null);
        codeEdit.setSingleLine(true);
        codeEdit.setMaxLines(1);
        codeEdit.setPadding(funSizeAdapter.realSize(20), 0, funSizeAdapter.realSize(20), 0);
        codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        codeEdit.setHint(FunResUtil.getString("fp_account_ui__input_verify_code"));
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        codeEdit.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        // The code is limited to 6 characters. The text watcher below treats exactly 6 as
        // complete.
        codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        RelativeLayout.LayoutParams codeEditLp = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(330), LayoutParams.MATCH_PARENT);
        codeEditLayout.addView(codeEdit, codeEditLp);

        // 竖线
        View vCodeView = new View(getContext());
        vCodeView.setId(FunResUtil.generateViewId());
        vCodeView.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        RelativeLayout.LayoutParams vViewLp = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(1), LayoutParams.MATCH_PARENT);
        // The code row runs left to right as code field, divider, send link, each placed END_OF
        // the one before.
        vViewLp.addRule(RelativeLayout.END_OF, codeEdit.getId());
        vViewLp.setMargins(funSizeAdapter.realSize(20), funSizeAdapter.realSize(25), funSizeAdapter.realSize(20), funSizeAdapter.realSize(25));
        codeEditLayout.addView(vCodeView, vViewLp);

        // 获取验证码
        sendCodeTxt = new TextView(getContext());
        sendCodeTxt.setId(FunResUtil.generateViewId());
        sendCodeTxt.setTextColor(Color.parseColor("#FFFE6918"));
        // The size is set in pixels from realSizeF so the link scales with the design.
        // autoFitMoreLine then fits the label into the 160 by 90 box.
        sendCodeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(26));
        sendCodeTxt.setTypeface(Typeface.DEFAULT_BOLD);
        sendCodeTxt.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams sendTxtLp = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(160), funSizeAdapter.realSize(90));
        sendTxtLp.addRule(CENTER_VERTICAL);
        sendTxtLp.addRule(RelativeLayout.END_OF, vCodeView.getId());
        codeEditLayout.addView(sendCodeTxt, sendTxtLp);
        FunTvUtil.autoFitMoreLine(sendCodeTxt,FunResUtil.getString("fp_account_ui__get_code"), sendTxtLp.width,sendTxtLp.height);

        // 下一步按钮
        nextBtn = new ButtonView(getContext(),"", funSizeAdapter);
        nextBtn.setId(FunResUtil.generateViewId());
        nextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(32));
        nextBtn.setTextColor(Color.parseColor("#FFFFAD80"));
        RelativeLayout.LayoutParams nextBtnLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(79));
        nextBtnLp.addRule(BELOW, codeEditLayout.getId());
        nextBtnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nextBtnLp.topMargin = funSizeAdapter.realSize(30);
        nextBtnLp.setMarginStart(funSizeAdapter.realSize(90));
        nextBtnLp.setMarginEnd(funSizeAdapter.realSize(90));
        group.addView(nextBtn, nextBtnLp);

        // 在不同状态显示的tip
        if (pageType == TYPE_BIND_ACTION) {
            // This local cscText hides the field of the same name, so the field is reached through
            // this.cscText.
            String cscText = "+" + defaultCsc;
            this.cscText.setText(cscText);
            // Hides the keyboard, then opens the picker 100 ms later, so the drop-down is anchored
            // under phoneLayout only after the hide request has been made. The width is 548 design
            // units.
            this.cscText.setOnClickListener(v -> {
                hideKeyBoard(phoneEdit);
                phoneEdit.postDelayed(() -> {
                    int width = funSizeAdapter.realSize(548);
                    showCscPop(phoneLayout, width);
                }, 100);
            });
            downImage.setOnClickListener(v -> {
                hideKeyBoard(phoneEdit);
                phoneEdit.postDelayed(() -> {
                    int width = funSizeAdapter.realSize(548);
                    showCscPop(phoneLayout, width);
                }, 100);
            });
            nextBtn.setText(FunResUtil.getString("fp_account_ui__confirm_bind"));
        } else if (pageType == TYPE_CHANGE_BIND_ACTION) {
            // Change mode shows the stored bound number and its area code in grey. No picker
            // listener is attached here, so the area code cannot be changed.
            String phoneInfoStr = bindInfo.displayName;
            phoneEdit.setText(phoneInfoStr);
            phoneEdit.setTextColor(Color.parseColor("#FF999999"));
            phoneEdit.setEnabled(false);

            // The area code here comes from bindInfo.info.name, not from the config default.
            String cscText = "+" + bindInfo.info.name;
            this.cscText.setText(cscText);
            this.cscText.setTextColor(Color.parseColor("#FF999999"));
            nextBtn.setText(FunResUtil.getString("fp_account_ui__next_step"));
        } else {
            String cscText = "+" + defaultCsc;
            this.cscText.setText(cscText);
            this.cscText.setOnClickListener(v -> {
                hideKeyBoard(phoneEdit);
                phoneEdit.postDelayed(() -> {
                    int width = funSizeAdapter.realSize(548);
                    showCscPop(phoneLayout, width);
                }, 100);
            });
            downImage.setOnClickListener(v -> {
                hideKeyBoard(phoneEdit);
                phoneEdit.postDelayed(() -> {
                    int width = funSizeAdapter.realSize(548);
                    showCscPop(phoneLayout, width);
                }, 100);
            });
            nextBtn.setText(FunResUtil.getString("fp_account_ui__confirm"));
        }

        // 监听验证码输入框文字改变
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. For example, "12345" keeps the pale colour #FFFFAD80, and
                // a sixth digit turns the text white. Deleting a digit turns it pale again.
                nextBtn.setTextColor(Color.parseColor(s.length() == 6 ? "#FFFFFFFF" : "#FFFFAD80"));
            }
        });

        // 监听
        nextBtn.setOnButtonClickListener(v -> {
            if (listener != null) {
                // Removes every "+" from the shown code: "+44" becomes "44". The phone and code
                // texts are passed exactly as typed, including empty strings, and are not checked
                // here.
                String cscCode = this.cscText.getText().toString().replace("+", "");
                listener.onNext(pageType, cscCode, phoneEdit.getText().toString(), codeEdit.getText().toString());
            }
        });

        sendCodeTxt.setOnClickListener(v -> {
            // A click within the FPClickUtils fast-click window is dropped, and it also stops the
            // next button's animation.
            if (FPClickUtils.isFastClick()) {
                stopButtonAnimation();
                return;
            }
            if (listener != null) {
                String cscCode = this.cscText.getText().toString().replace("+", "");
                listener.onGetCode(pageType, cscCode, phoneEdit.getText().toString());
            }
        });
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyBoard(View v) {
        // getSystemService can return null, so the null check keeps hideKeyBoard from throwing.
        // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showCscPop(View parentView, int showWidth) {
        // The pop-up and its list are built on the first call only. Later calls reuse them, so the
        // list always shows the cscCountries read at construction.
        if (popupWindow == null) {
            CscListView cscListView = new CscListView(getContext());
            cscListView.setData(cscCountries);
            popupWindow = new PopupWindow(cscListView, showWidth, funSizeAdapter.realSize(300));
            popupWindow.setFocusable(true);
            // position indexes cscCountries directly, which assumes CscListView lists the same
            // items in the same order as setData received them.
            cscListView.setOnItemClickListener((parent, view, position, id) -> {
                if (cscText != null) {
                    String codeText = "+" + cscCountries.get(position).csc;
                    cscText.setText(codeText);
                }
                popupWindow.dismiss();
            });
        }
        // Opens the pop-up just below the phone row, offset 5 design units down. Because the
        // pop-up is focusable, it takes input focus while shown.
        popupWindow.showAsDropDown(parentView, 0, funSizeAdapter.realSize(5));
    }

    /**
     * Only removes the send link's click listener, so repeated taps do nothing during the
     * countdown. The host updates the visible text through refreshCountDownText.
     */
    public void startCountDown() {
        if (sendCodeTxt != null) {
            sendCodeTxt.setOnClickListener(null);
        }
    }

    /**
     * Restores the "get code" label and a click listener. This listener calls onGetCode directly,
     * without the fast-click check used by the listener set in the constructor.
     */
    public void stopCountDown() {
        if (sendCodeTxt != null) {
            FunTvUtil.autoFitMoreLine(sendCodeTxt, FunResUtil.getString("fp_account_ui__get_code"), sendCodeTxt.getLayoutParams().width, sendCodeTxt.getLayoutParams().height);
            sendCodeTxt.setOnClickListener(v -> {
                if (listener != null) {
                    String cscCode = this.cscText.getText().toString().replace("+", "");
                    listener.onGetCode(pageType, cscCode, phoneEdit.getText().toString());
                }
            });
        }
    }

    /**
     * Sets the text, then refits it into the link's fixed layout width and height, so longer
     * countdown strings shrink to fit.
     */
    public void refreshCountDownText(String text) {
        if (sendCodeTxt != null) {
            sendCodeTxt.setText(text);
            FunTvUtil.autoFitMoreLine(sendCodeTxt, text, sendCodeTxt.getLayoutParams().width,  sendCodeTxt.getLayoutParams().height);
        }
    }

    /**
     * Calls ButtonView.stop on the next button. It is also called when a send-code tap is dropped
     * as a fast click.
     */
    public void stopButtonAnimation() {
        if (nextBtn != null) {
            nextBtn.stop();
        }
    }

    /**
     * Replaces any earlier listener. Passing null silences every callback because each one checks
     * for null.
     */
    public void setOnViewListener(OnViewListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks through which the host receives close, next and send-code actions. Each action's
     * type argument is the pageType of the view that raised it.
     */
    public interface OnViewListener extends OnToolbarListener {
        /**
         * 下一步按钮回调
         *
         * @param cscCode 区域码
         * @param phone   电话号码
         */
        void onNext(int type, String cscCode, String phone, String verifyCode);

        /**
         * 发验证码回调
         *
         * @param cscCode 区域码
         * @param phone   电话号码
         */
        void onGetCode(int type, String cscCode, String phone);

    }
}
