// Stand-in for the NetEase Yidun captcha SDK's listener (com.netease.nis.captcha, a vendor AAR).
package com.netease.nis.captcha;

public interface CaptchaListener {

    void onReady();

    /** result is "true" when the check passed; validate is then the token to verify on a server. */
    void onValidate(String result, String validate, String msg);

    void onError(int code, String msg);

    void onClose(Captcha.CloseType closeType);
}
