// Stand-in for the Shumei slide captcha (com.ishumei.sdk.captcha, a vendor AAR not on Maven
// Central): a plain view showing the tip message in place of the slider page. What the player
// does with the slider is set by a test or script: pass(token) makes the captcha report a pass
// with that token, fail(code) an error. Each answer is used once, by the captcha on screen or,
// if none is, by the next one shown; reloadCaptcha shows the slider again and waits for the next.
package com.ishumei.sdk.captcha;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;

public class SmCaptchaWebView extends TextView {

    public static final int SMCAPTCHA_SUCCESS = 0;
    /** initWithOption without an organization or app id. */
    public static final int SMCAPTCHA_SDK_OPTION_EMPTY = 1001;

    private static SmCaptchaWebView showing;
    private static Object[] pending;

    private ResultListener listener;

    public SmCaptchaWebView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }

    /** The player slides the captcha right: it passes with this token. */
    public static void pass(String token) {
        answer(new Object[]{token, null});
    }

    /** The captcha fails to load or check, with this error code. */
    public static void fail(int code) {
        answer(new Object[]{null, code});
    }

    private static void answer(Object[] answer) {
        pending = answer;
        if (showing != null) {
            showing.deliver();
        }
    }

    public int initWithOption(SmOption option, ResultListener listener) {
        if (option.organization == null || option.organization.isEmpty()
                || option.appId == null || option.appId.isEmpty()) {
            return SMCAPTCHA_SDK_OPTION_EMPTY;
        }
        this.listener = listener;
        setText(option.tipMessage);
        return SMCAPTCHA_SUCCESS;
    }

    public void reloadCaptcha() {
        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showing = this;
        if (listener != null) {
            listener.onReady();
            post(this::deliver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (showing == this) {
            showing = null;
        }
    }

    private void deliver() {
        Object[] answer = pending;
        if (answer == null || listener == null) {
            return;
        }
        pending = null;
        if (answer[0] != null) {
            listener.onSuccess((String) answer[0], true);
        } else {
            listener.onError((Integer) answer[1]);
        }
    }

    public interface ResultListener {
        void onReady();

        void onError(int code);

        void onSuccess(CharSequence rid, boolean pass);
    }

    public static class SmOption {
        private String organization;
        private String appId;
        private String mode;
        private String tipMessage;
        private Map<String, Object> extOption;

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public void setTipMessage(String tipMessage) {
            this.tipMessage = tipMessage;
        }

        public void setExtOption(Map<String, Object> extOption) {
            this.extOption = extOption;
        }
    }
}
