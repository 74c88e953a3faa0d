package com.vk.api.sdk;

public final class R {

    public static final class bool {
        public static final int com_vk_sdk_init_provider_enabled = 2130968578;

        private bool() {
        }
    }

    public static final class id {
        public static final int progress = 2131231087;
        public static final int webView = 2131231269;

        private id() {
        }
    }

    public static final class layout {
        public static final int vk_webview_auth_dialog = 2131427485;

        private layout() {
        }
    }

    public static final class string {
        public static final int vk_captcha_hint = 2131689869;
        public static final int vk_confirm = 2131689870;
        public static final int vk_message_login_error = 2131689871;
        public static final int vk_retry = 2131689872;

        private string() {
        }
    }

    public static final class style {
        public static final int VK_Transparent = 2131755547;

        private style() {
        }
    }

    private R() {
    }
}
