package com.lorlabex.base.app;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int play_games_sdk_version = 2131689781;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Games_Transparent = 2131755446;

        private style() {
        }
    }
}
