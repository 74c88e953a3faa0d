// Stand-in for the NetEase Yidun captcha SDK (com.netease.nis.captcha, a vendor AAR, not served):
// validate() shows a plain dialog naming the captcha, with "Verify" and, unless hidden, "Close".
// Verify answers what a test or script set: the puzzle solved (setValidate: the check passes with
// that token), or the check failing with an error code (setError); with neither set the puzzle
// is taken as unsolved and the check does not pass. Close or Back closes the captcha.
package com.netease.nis.captcha;

import android.app.AlertDialog;

public final class Captcha {

    public enum CloseType {
        USER_CLOSE
    }

    private static final Captcha INSTANCE = new Captcha();

    private static String validateToken;
    private static int errorCode;
    private static String errorMsg;

    private CaptchaConfiguration configuration;
    private AlertDialog dialog;

    private Captcha() {
    }

    public static Captcha getInstance() {
        return INSTANCE;
    }

    /** Each captcha from now on is solved, and the check answers this validate token. */
    public static void setValidate(String validate) {
        validateToken = validate;
        errorCode = 0;
        errorMsg = null;
    }

    /** Each captcha from now on fails its check with this error code and message. */
    public static void setError(int code, String msg) {
        validateToken = null;
        errorCode = code;
        errorMsg = msg;
    }

    public Captcha init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public void validate() {
        destroy();
        final CaptchaConfiguration config = configuration;
        final CaptchaListener listener = config.listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(config.context)
                .setTitle("Captcha")
                .setMessage(config.captchaId)
                .setPositiveButton("Verify", (d, which) -> {
                    if (validateToken != null) {
                        listener.onValidate("true", validateToken, "validate success");
                    } else if (errorCode != 0) {
                        listener.onError(errorCode, errorMsg);
                    } else {
                        listener.onValidate("false", "", "validate failed");
                    }
                })
                .setOnCancelListener(d -> listener.onClose(CloseType.USER_CLOSE));
        if (!config.hideCloseButton) {
            builder.setNegativeButton("Close", (d, which) -> listener.onClose(CloseType.USER_CLOSE));
        }
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(config.touchOutsideDisappear);
        listener.onReady();
    }

    /** Closes the dialog, if one shows, without telling the listener. */
    public void destroy() {
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }
}
