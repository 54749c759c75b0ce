package com.zenrolin.app;

public final class R {

    public static final class color {
        public static int zenrolin_accent = 2131034216;
        public static int zenrolin_accent_soft = 2131034217;
        public static int zenrolin_background = 2131034218;
        public static int zenrolin_muted = 2131034219;
        public static int zenrolin_outline = 2131034220;
        public static int zenrolin_surface = 2131034221;
        public static int zenrolin_surface_elevated = 2131034222;
        public static int zenrolin_text = 2131034223;

        private color() {
        }
    }

    public static final class drawable {
        public static int zenrolin_dialog_background = 2131165337;
        public static int zenrolin_logo = 2131165338;
        public static int ic_launcher_foreground = 2131165351;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int gcm_defaultSenderId = 2131689543;
        public static int google_api_key = 2131689544;
        public static int google_app_id = 2131689545;
        public static int google_crash_reporting_api_key = 2131689546;
        public static int google_storage_bucket = 2131689547;
        public static int project_id = 2131689656;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_Zenrolin_Dialog = 2131755647;
        public static int ThemeOverlay_Zenrolin_MaterialDialog = 2131755648;
        public static int Theme_Zenrolin = 2131755559;
        public static int Widget_Zenrolin_DialogButton = 2131755839;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {
        }
    }

    private R() {
    }
}
