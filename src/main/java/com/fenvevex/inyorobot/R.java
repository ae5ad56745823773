package com.fenvevex.inyorobot;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int white = 2131034887;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int logo = 2131165340;

        private drawable() {
        }
    }

    public static final class id {
        public static int Web = 2131230734;
        public static int lod_view = 2131230966;
        public static int main = 2131230968;
        public static int privacy_text = 2131231081;
        public static int splash_logo = 2131231135;
        public static int webLoader = 2131231222;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        public static int activity_splash = 2131427357;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_INYOROBOT = 2131755097;
        public static int Theme_INYOROBOT = 2131755560;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
