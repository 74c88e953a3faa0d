package com.lorlabex.sos;

/**
 * Resource ids of the application.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int unity_static_splash = 2131165467;
        public static int kg_gcm_icon = 2131165413;

        private drawable() {
        }
    }

    public static final class integer {
        public static int com_vk_sdk_AppId = 2131361797;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131623936;
        public static int app_icon_background = 2131623937;
        public static int app_icon_foreground = 2131623938;
        public static int app_icon_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820581;
        public static int com_crashlytics_android_build_id = 2131820598;
        public static int com_google_firebase_crashlytics_unity_version = 2131820599;
        public static int default_web_client_id = 2131820654;
        public static int facebook_app_token = 2131820660;
        public static int firebase_database_url = 2131820665;
        public static int game_services_project_id = 2131820761;
        public static int game_view_content_description = 2131820762;
        public static int gcm_defaultSenderId = 2131820763;
        public static int google_api_key = 2131820764;
        public static int google_app_id = 2131820765;
        public static int google_crash_reporting_api_key = 2131820766;
        public static int google_storage_bucket = 2131820767;
        public static int project_id = 2131820896;
        public static int FreeformWindowOrientation_landscape = 2131820545;
        public static int FreeformWindowOrientation_portrait = 2131820546;
        public static int FreeformWindowSize_maximize = 2131820547;
        public static int FreeformWindowSize_phone = 2131820548;
        public static int FreeformWindowSize_tablet = 2131820549;

        private string() {
        }
    }

    public static final class color {
        public static int staticSplashScreenBackgroundColor = 2131034372;

        private color() {
        }
    }

    public static final class bool {
        public static int kg__init_play_games = 2130968582;

        private bool() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131886089;
        public static int AppTheme = 2131886091;
        public static int BaseUnityTheme = 2131886312;
        public static int UnityThemeSelector = 2131886613;
        public static int UnityThemeSelector_Translucent = 2131886614;

        private style() {
        }
    }

    public static final class xml {
        public static int hs__provider_paths = 2132017159;
        public static int provider_paths = 2132017163;

        private xml() {
        }
    }

    public static final class raw {
        public static int sfx_notification_incoming = 2131755013;
        public static int sfx_notification_prompt = 2131755014;
        public static int sfx_notification_reward = 2131755015;

        private raw() {
        }
    }

    public static final class id {
        public static int unitySurfaceView = 2131296785;

        private id() {
        }
    }
}
