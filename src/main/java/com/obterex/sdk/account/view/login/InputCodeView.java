/*
 * Builds a six-digit verification code entry screen. It has a toolbar with back and close, a line
 * naming where the code was sent next to a countdown/resend label, a row of six code cells, and a
 * transparent EditText over the cells that actually receives the digits. A TextWatcher on that
 * EditText copies each typed character into its cell and moves the highlighted background to the
 * next empty cell. Once six digits are present, it hides the keyboard and passes the code to
 * onNext. The host updates the countdown label through refreshCountDownText and handles
 * onTimeViewClick, onBack and onToolbarClosed through OnViewListener.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunStrUtil;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.view.widget.OnToolbarListener;
import com.obterex.sdk.account.view.widget.ToolbarView;
import com.obterex.sdk.img_loader.ImgLoader;

public class InputCodeView extends RelativeLayout {
    final int type;
    /**
     * Destination inserted into the send-to line through FunStrUtil.format.
     */
    final String content;
    FunSizeAdapter funSizeAdapter;
    TextView tvTarget;
    TextView tvTimer;
    EditText etInputCode;
    private OnViewListener listener;

    /**
     * onNext receives the entered code as a string. onTimeViewClick comes from the countdown label
     * after the fast-click check, and onBack comes from the toolbar back control.
     */
    public interface OnViewListener extends OnToolbarListener {
        void onBack();

        void onNext(String code);

        void onTimeViewClick();
    }

    /**
     * init runs inside the constructor after funSizeAdapter is set, because every size in the
     * layout goes through it.
     */
    public InputCodeView(Context context, int type, String content) {
        super(context);
        this.type = type;
        this.content = content;
        funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        init(context);
    }

    public void init(Context context) {
        setBackgroundColor(Color.parseColor("#FFF2F2F2"));
        setLayoutParams(new ViewGroup.LayoutParams(-2, -1));

        ToolbarView toolbar = new ToolbarView(context, FunResUtil.getString("fp_account_ui__input_verify_code"), funSizeAdapter, true);
        toolbar.setId(FunResUtil.generateViewId());
        toolbar.setOnBackListener(view -> {
            if (listener != null) {
                listener.onBack();
            }
        });
        toolbar.setOnClosedListener(view -> {
            if (listener != null) {
                listener.onToolbarClosed();
            }
        });
        addView(toolbar);

        // A horizontal row under the toolbar, 40 units high; both of its labels take lpSend.height
        // so they match the row.
        LinearLayout llSend = new LinearLayout(context);
        llSend.setId(FunResUtil.generateViewId());
        llSend.setOrientation(LinearLayout.HORIZONTAL);
        llSend.setGravity(Gravity.CENTER);
        LayoutParams lpSend = new LayoutParams(-2, funSizeAdapter.realSize(40));
        lpSend.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpSend.addRule(RelativeLayout.BELOW, toolbar.getId());
        lpSend.topMargin = funSizeAdapter.realSize(30);
        addView(llSend, lpSend);

        tvTarget = new TextView(context);
        tvTarget.setId(FunResUtil.generateViewId());
        tvTarget.setSingleLine();
        // The size is given in raw pixels from realSizeF, so the adapter alone decides the
        // on-screen size; the timer label below uses the integer realSize the same way.
        tvTarget.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(26));
        tvTarget.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        LinearLayout.LayoutParams lpTvTarget = new LinearLayout.LayoutParams(-2, lpSend.height);
        llSend.addView(tvTarget, lpTvTarget);

        tvTimer = new TextView(context);
        tvTimer.setIncludeFontPadding(false);
        tvTimer.setGravity(Gravity.CENTER);
        tvTimer.setSingleLine();
        tvTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSize(24));
        tvTimer.setTextColor(Color.parseColor("#FF999999"));
        LinearLayout.LayoutParams lpTvTime = new LinearLayout.LayoutParams(-2, lpSend.height);
        lpTvTime.setMarginStart(funSizeAdapter.realSize(20));
        llSend.addView(tvTimer, lpTvTime);
        // Taps that FPClickUtils.isFastClick flags return early and never reach onTimeViewClick.
        tvTimer.setOnClickListener(v -> {
            if (FPClickUtils.isFastClick()) {
                return;
            }
            if (listener != null) {
                listener.onTimeViewClick();
            }
        });

        FrameLayout flCode = new FrameLayout(context);
        flCode.setId(FunResUtil.generateViewId());
        LayoutParams lpCode = new LayoutParams(-2, -2);
        lpCode.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpCode.addRule(RelativeLayout.BELOW, llSend.getId());
        lpCode.topMargin = funSizeAdapter.realSize(142);
        addView(flCode, lpCode);

        // Each cell is a square textSize on a side, and viewSpace separates neighbouring cells;
        // together these set every cell's start margin.
        int textSize = funSizeAdapter.realSize(90);
        int viewSpace = funSizeAdapter.realSize(15);
        TextView[] tvArray = new TextView[6];
        View[] viewArray = new View[6];

        // For each index the background cell is added before its text cell, so the digit draws
        // over the background in the FrameLayout. Only cell 0 starts with the selected background,
        // marking where the first digit goes.
        for (int i = 0; i < 6; i++) {
            View lineView = createCodeBottomLineView(context, i, textSize, viewSpace);
            viewArray[i] = lineView;
            flCode.addView(lineView);

            if (i == 0) {
                lineView.setBackgroundResource(FunResUtil.getDrawable("fp_login__code_bg_selected"));
            } else {
                lineView.setBackgroundResource(FunResUtil.getDrawable("fp_login__code_bg_normal"));
            }
            TextView tv = createCodeTextView(context, i, textSize, viewSpace);
            tvArray[i] = tv;
            flCode.addView(tv);
        }

        // Invisible input field over the code cells that receives the typed digits
        etInputCode = new EditText(context);
        etInputCode.setId(FunResUtil.generateViewId());
        etInputCode.setBackground(null);
        etInputCode.setCursorVisible(false);
        // The background, cursor and text colour are all hidden so only the cells show the digits.
        // LengthFilter(6) caps input at the number of cells, and TYPE_CLASS_NUMBER asks for a
        // numeric keyboard.
        etInputCode.setTextColor(Color.TRANSPARENT);
        etInputCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        etInputCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etInputCode.setImeOptions(33554438);
        // lpCode.height is WRAP_CONTENT, so the field keeps its natural height while spanning the
        // full width from the cells' top and start.
        LayoutParams lpEt = new LayoutParams(-1, lpCode.height);
        lpEt.addRule(RelativeLayout.ALIGN_TOP, flCode.getId());
        lpEt.addRule(RelativeLayout.ALIGN_START, flCode.getId());
        addView(etInputCode, lpEt);

        tvTarget.setText(FunStrUtil.format(FunResUtil.getString("fp_account_ui__verify_code_send_to"), content));
        // Cleared before the TextWatcher is attached, so this reset neither updates the cells nor
        // calls onNext.
        etInputCode.setText(null);

        // Tapping the cells focuses the hidden field and moves the caret to the end of what has
        // been typed so far.
        flCode.setOnClickListener(v -> {
            etInputCode.requestFocus();

            Editable text = etInputCode.getText();
            Selection.setSelection(text, text.length());
        });
        etInputCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Forcing the caret to the end means typing appends and backspace removes the last
                // digit, keeping the text in cell order.
                Selection.setSelection(s, s.length());
                int length = s.length();
                // Example with length 2: cells 0 and 1 show their digits on the normal background,
                // cell 2 is empty and selected, and cells 3 to 5 are empty and normal. At length 6
                // no cell is selected.
                for (int i = 0; i < 6; i++) {
                    if (i < length) {
                        char charAt = s.charAt(i);
                        tvArray[i].setText(String.valueOf(charAt));
                        viewArray[i].setBackgroundResource(FunResUtil.getDrawable("fp_login__code_bg_normal"));
                    } else {
                        tvArray[i].setText(null);
                        if (i == length) {
                            viewArray[i].setBackgroundResource(FunResUtil.getDrawable("fp_login__code_bg_selected"));
                        } else {
                            viewArray[i].setBackgroundResource(FunResUtil.getDrawable("fp_login__code_bg_normal"));
                        }
                    }
                }

                // Runs each time the text reaches six characters, including after deleting and
                // retyping a digit, so onNext can fire more than once on the same screen.
                if (length == 6) {
                    hideKeyBoard(etInputCode);
                    if (listener != null) {
                        listener.onNext(etInputCode.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * Builds a login-labelled button that passes the current text to onNext at whatever length it
     * has, whereas the watcher waits for six digits.
     */
    private View createNextButton(Context context) {
        TextView btn = new TextView(context);
        btn.setId(FunResUtil.generateViewId());
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        btn.setTextColor(Color.WHITE);

        String imageUrl = "android_asset://fp_res/fp__button.png";
        ImgLoader.load(imageUrl).asDrawable().into(btn);
        btn.setText(FunResUtil.getString("fp_account_ui__login"));

        addClickScale(btn, 0.95f, 150);
        btn.setOnClickListener(view -> {
            if (listener != null) {
                listener.onNext(etInputCode.getText().toString());
            }
        });
        return btn;
    }

    /**
     * Positions a cell inside the FrameLayout by start margin alone: index times (size plus
     * space). For example, if size were 90 px and space 15 px, index 3 would start at 315 px.
     */
    private TextView createCodeTextView(Context context, int index, int size, int space) {
        TextView textView = new TextView(context);
        // The digit font is 44 units in pixels, smaller than the cell, so it fits centred inside
        // it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSize(44));
        textView.setTextColor(Color.rgb(0x11, 0x11, 0x11));
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.setMarginStart(size * index + space * index);
        textView.setLayoutParams(lp);
        return textView;
    }

    /**
     * A background cell with the same size and offset as the matching text cell, so the two
     * overlap exactly.
     */
    private View createCodeBottomLineView(Context context, int index, int size, int space) {
        View lineView = new View(context);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.setMarginStart(size * index + space * index);
        lineView.setLayoutParams(lp);
        return lineView;
    }

    /**
     * Shrinks the view to toScale on press and restores scale 1 on release or cancel; returning
     * false lets the view's own click listener still fire.
     */
    private void addClickScale(final View view, final float toScale, final long millisecond) {
        if (view == null) return;

        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(toScale).scaleY(toScale).setDuration(millisecond).start();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1).scaleY(1).setDuration(millisecond).start();
                    break;
            }
            return false;
        });
    }

    /**
     * HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED. If no
     * InputMethodManager is returned, the call is skipped.
     */
    private void hideKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Text equal to the send-code-again string is shown orange and underlined through an HTML u
     * tag; any other text, such as a running countdown, is shown in plain grey. text must be
     * non-null, since equals is called on it.
     */
    public void refreshCountDownText(String text) {
        if (tvTimer != null) {
            if (text.equals(FunResUtil.getString("fp_account_ui__send_code_again"))) {
                tvTimer.setTextColor(Color.parseColor("#FFFE6918"));
                text = "<u>" + text + "</u>";
                tvTimer.setText(Html.fromHtml(text));
            } else {
                tvTimer.setText(text);
                tvTimer.setTextColor(Color.parseColor("#FF999999"));
            }
        }
    }

    /**
     * Replaces the previous listener; every callback checks for null at the moment it fires.
     */
    public void setOnViewListener(OnViewListener listener) {
        this.listener = listener;
    }
}
