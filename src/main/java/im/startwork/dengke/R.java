package im.startwork.dengke;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launch_background = 2131034176;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_icon = 2131165263;
        public static int launch_artwork = 2131165299;
        public static int launch_screen = 2131165300;
        public static int splash_brand = 2131165314;
    }

    public static final class id {
        private id() {}

        public static int accessibility_refresh_courses = 2131230759;
        public static int accessibility_remove_notebook_entry = 2131230760;
        public static int learning_accessibility_focus = 2131230824;
        public static int learning_answer_keyboard_input = 2131230825;
        public static int structured_answer_input = 2131230875;
        public static int structured_answer_label = 2131230876;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558431;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_Base = 2131623942;
        public static int AppTheme_Common = 2131623943;
        public static int LearningNoticeTheme = 2131624100;
    }

    public static final class xml {
        private xml() {}

        public static int import_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
