/*
 * Builds a white, scrollable Twitter share form with a cancel button, a send button, an editable
 * message prefilled by the caller and a preview of the image at imgPath. Sending posts the edited
 * text with cardUri through the KGTwitterHelper; on success it reports onSuccess to the
 * TwitterSharePreCallback and closes the window. A failed send only shows a toast, so the form
 * stays open for another try. Cancelling by button or by back reports onCancel, and detaching
 * hides the soft keyboard.
 */
package com.lorlabex.sharesdk.twitter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.KGViewGroup;

import java.io.File;

public class KGTwitterShareView extends KGViewGroup {

    private KGTwitterHelper mHelper;
    private TextView mCancelTv;
    private TextView mPushTv;
    private EditText mMessageEdTv;
    private ImageView mImgIv;
    /**
     * Told of a successful send or of a cancel by button or back; send errors are not passed to
     * it.
     */
    private TwitterSharePreCallback sharePreCallback;

    public KGTwitterShareView(KGTwitterHelper kgTwitterHelper,
                              String message,
                              String imgPath,
                              String cardUri,
                              TwitterSharePreCallback sharePreCallback) {

        super(KGTools.getActivity());

        mHelper = kgTwitterHelper;
        this.sharePreCallback = sharePreCallback;
        setBackgroundColor(Color.WHITE);

        ScrollView scrollView = new ScrollView(getContext());
        // A width and height of -1 mean MATCH_PARENT, so the scroll view and its content fill this
        // view.
        RelativeLayout.LayoutParams scrollLp = new RelativeLayout.LayoutParams(-1, -1);
        addView(scrollView, scrollLp);

        RelativeLayout mainRl = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams mainLp = new RelativeLayout.LayoutParams(-1, -1);
        scrollView.addView(mainRl, mainLp);


        // common
        int dp10 = UIUtil.dp2px(getContext(), 10);
        int dp20 = UIUtil.dp2px(getContext(), 16);
        int dp84 = UIUtil.dp2px(getContext(), 84);
        int dp52 = UIUtil.dp2px(getContext(), 40);

        // cancel
        mCancelTv = new TextView(getContext());
        mCancelTv.setId(VTools.getId());
        mCancelTv.setGravity(Gravity.CENTER);
        mCancelTv.setBackgroundColor(Color.WHITE);
        mCancelTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp20);
        mCancelTv.setTextColor(Color.parseColor("#50aced"));
        mCancelTv.setText(UIUtil.getString(getContext(), "kg_share_twitter__cancel"));
        // Closes the window before telling the caller, the same order the success path uses.
        mCancelTv.setOnClickListener(v -> {
            closeCurrentWindow();
            KGTwitterShareView.this.sharePreCallback.onCancel();
        });
        RelativeLayout.LayoutParams cancelLp = new RelativeLayout.LayoutParams(dp84, dp52);
        cancelLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cancelLp.topMargin = dp10;
        cancelLp.leftMargin = dp20;
        mainRl.addView(mCancelTv, cancelLp);

        // push
        mPushTv = new TextView(getContext());
        mPushTv.setId(VTools.getId());
        mPushTv.setGravity(Gravity.CENTER);
        mPushTv.setPadding(dp10, 0, dp10, 0);
        mPushTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp20);
        mPushTv.setTextColor(Color.parseColor("#fffdf1"));
        mPushTv.getPaint().setFakeBoldText(true);
        mPushTv.setText(UIUtil.getString(getContext(), "kg_share_twitter__push"));
        mPushTv.setBackgroundResource(R.drawable.kg_sharesdk_twitter__send_btn);
        mPushTv.setOnClickListener(v -> {
            // The text is read from the edit box at click time, so the user's edits to the
            // prefilled message are what get sent. A null or empty text shows a hint toast and
            // sends nothing.
            Editable edTvText = mMessageEdTv.getText();
            String message1 = edTvText == null ? "" : edTvText.toString();
            if (TextUtils.isEmpty(message1)) {
                String shareTextHint = UIUtil.getString(getContext(), "kg_share_twitter__enter_text_hint");
                Toast.makeText(getContext(), shareTextHint, Toast.LENGTH_SHORT).show();
            } else {
                // cardUri is taken from the constructor argument and sent unchanged. The image at
                // imgPath is only previewed here and is not passed to sendCardUri.
                mHelper.sendCardUri(message1, cardUri, new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        sharePreCallback.onSuccess();
                        closeCurrentWindow();
                    }

                    @Override
                    public void onError(KGResponse error) {
                        String repaet_error = UIUtil.getString(getContext(), "kg_share_twitter__repaet_error");
                        Toast.makeText(getContext(), repaet_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // A width of -2 (WRAP_CONTENT) lets the button grow with its localized label, and the
        // padding keeps the text off the drawable's edges.
        RelativeLayout.LayoutParams pushLp = new RelativeLayout.LayoutParams(-2, dp52);
        pushLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pushLp.topMargin = dp10;
        pushLp.rightMargin = dp20;
        mainRl.addView(mPushTv, pushLp);

        mMessageEdTv = new EditText(getContext());
        mMessageEdTv.setId(VTools.getId());
        mMessageEdTv.setGravity(Gravity.START);
        mMessageEdTv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);// 防止输入框在横屏情况下底部出现全屏编辑状态的EditText
        mMessageEdTv.setBackground(null);
        mMessageEdTv.setText(message);
        RelativeLayout.LayoutParams messageLp = new RelativeLayout.LayoutParams(-1, -2);
        // Places the message under the buttons without a BELOW rule: the top margin is the
        // buttons' height plus the margin above and below them, e.g. 10dp * 2 + 40dp = 60dp.
        messageLp.topMargin = dp10 * 2 + cancelLp.height;
        messageLp.leftMargin = dp20;
        messageLp.rightMargin = dp20;
        mainRl.addView(mMessageEdTv, messageLp);


        mImgIv = new ImageView(getContext());
        mImgIv.setId(VTools.getId());
        mImgIv.setScaleType(ImageView.ScaleType.FIT_START);
        // The fixed 180dp height with FIT_START keeps the preview scaled to fit and pinned to the
        // top-left. The BELOW rule keeps it under the message however tall the text grows.
        RelativeLayout.LayoutParams imgLp = new RelativeLayout.LayoutParams(-2, UIUtil.dp2px(getContext(), 180));
        imgLp.addRule(RelativeLayout.BELOW, mMessageEdTv.getId());
        imgLp.topMargin = dp10;
        imgLp.leftMargin = dp20;
        imgLp.bottomMargin = dp10;
        mainRl.addView(mImgIv, imgLp);

        File file = new File(imgPath);
        // The path is turned into a Uri through FileUtil and handed to setImageURI, which loads
        // the image synchronously on this thread.
        Uri uri = FileUtil.getUriForFile(getContext(), file);
        mImgIv.setImageURI(uri);
    }

    @Override
    public void onBackPressed() {
        // The base class handles back first, then a cancel is reported.
        super.onBackPressed();
        sharePreCallback.onCancel();
    }

    @Override
    protected void onDetached() {

        super.onDetached();

        // Hiding the keyboard on detach keeps it from staying up after the form is gone.
        hideKeyboard();
    }


    public void hideKeyboard() {

        try {
            // Any failure is logged and swallowed, so hiding the keyboard never throws out of
            // onDetached.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        } catch (Throwable throwable) {
            KGLog.i("sdk-log", throwable.toString());
        }
    }

    public interface TwitterSharePreCallback {
        void onSuccess();

        void onCancel();
    }
}
