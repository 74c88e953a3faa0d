/*
 * Exposes the same resource IDs, with identical values, as com.vk.api.sdk.R, grouped by kind into
 * nested classes whose private constructors block instantiation.
 */
package com.vk.sdk.api;

public final class R {

    private R() {
    }

    public static final class bool {


        /**
         * Every field here is static but non-final, so its value is looked up when used instead of
         * being copied into calling code at compile time.
         */
        public static int com_vk_sdk_init_provider_enabled = 0x7f040002;

        private bool() {
        }
    }

    public static final class id {

        public static int progress = 0x7f090187;
        public static int webView = 0x7f090221;

        private id() {
        }
    }

    public static final class layout {

        public static int vk_webview_auth_dialog = 0x7f0c0094;

        private layout() {
        }
    }

    public static final class string {

        public static int vk_captcha_hint = 0x7f11016c;
        public static int vk_confirm = 0x7f11016d;
        public static int vk_message_login_error = 0x7f11016e;
        public static int vk_retry = 0x7f11016f;

        private string() {
        }
    }

    public static final class style {


        public static int VK_Transparent = 0x7f120217;

        private style() {
        }
    }
}
