package kg.sdk.cms.resource;

public final class R {

    private R() {
    }

    public static final class color {


        public static int kg_cms__tab_text_no_selected = 0x7f05008d;
        public static int kg_cms__tab_text_selected = 0x7f05008e;

        private color() {
        }
    }

    public static final class drawable {

        public static int kg_cms__bg_toast = 0x7f0700d7;
        public static int kg_cms__btn_back = 0x7f0700d8;
        public static int kg_cms__btn_blue = 0x7f0700d9;
        public static int kg_cms__btn_close = 0x7f0700da;
        public static int kg_cms__gift_title_bg = 0x7f0700db;
        public static int kg_cms__red_point = 0x7f0700dc;
        public static int kg_cms__tab_off_1_left = 0x7f0700dd;
        public static int kg_cms__tab_off_1_right = 0x7f0700de;
        public static int kg_cms__tab_off_2_left = 0x7f0700df;
        public static int kg_cms__tab_off_2_right = 0x7f0700e0;
        public static int kg_cms__tab_on_1_left = 0x7f0700e1;
        public static int kg_cms__tab_on_1_right = 0x7f0700e2;
        public static int kg_cms__tab_on_2_left = 0x7f0700e3;
        public static int kg_cms__tab_on_2_right = 0x7f0700e4;

        private drawable() {
        }
    }

}
