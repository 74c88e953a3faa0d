// Stand-in for the NetEase Yidun captcha SDK's configuration (com.netease.nis.captcha, a vendor
// AAR): what the plain dialog of Captcha needs.
package com.netease.nis.captcha;

import android.content.Context;

/**
 * Keeps only what Captcha's dialog reads: the id, which is shown as the dialog's message, the
 * close-button and outside-touch flags, and the listener. The language and fallback settings are
 * accepted but dropped.
 */
public final class CaptchaConfiguration {

    public enum LangType {
        LANG_AR, LANG_DE, LANG_EN, LANG_ES, LANG_FR, LANG_ID, LANG_IT, LANG_JA, LANG_KO, LANG_PL,
        LANG_PT, LANG_RU, LANG_TH, LANG_TR, LANG_VI, LANG_ZH_CN, LANG_ZH_TW
    }

    final Context context;
    final String captchaId;
    final boolean hideCloseButton;
    final boolean touchOutsideDisappear;
    final CaptchaListener listener;

    private CaptchaConfiguration(Builder builder, Context context) {
        this.context = context;
        this.captchaId = builder.captchaId;
        this.hideCloseButton = builder.hideCloseButton;
        this.touchOutsideDisappear = builder.touchOutsideDisappear;
        this.listener = builder.listener;
    }

    public static final class Builder {
        private String captchaId;
        private boolean hideCloseButton;
        private boolean touchOutsideDisappear = true;
        private CaptchaListener listener;

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        /** The dialog here is not translated. */
        public Builder languageType(LangType langType) {
            return this;
        }

        public Builder hideCloseButton(boolean hideCloseButton) {
            this.hideCloseButton = hideCloseButton;
            return this;
        }

        public Builder touchOutsideDisappear(boolean touchOutsideDisappear) {
            this.touchOutsideDisappear = touchOutsideDisappear;
            return this;
        }

        /** There is no fallback captcha here. */
        public Builder useDefaultFallback(boolean useDefaultFallback) {
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this, context);
        }
    }
}
