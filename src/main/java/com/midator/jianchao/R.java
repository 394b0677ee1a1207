package com.midator.jianchao;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034172;
        public static int colorPrimary = 2131034173;
        public static int colorPrimaryDark = 2131034174;

        private color() {}
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689534;
        public static int custom_url_scheme = 2131689548;
        public static int package_name = 2131689553;
        public static int title_activity_main = 2131689728;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755014;
        public static int AppTheme_NoActionBar = 2131755015;
        public static int AppTheme_NoActionBarLaunch = 2131755016;
        public static int AppTheme_Privacy = 2131755017;
        public static int PrivacyDialogTheme = 2131755207;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886082;
        public static int file_paths = 2131886083;

        private xml() {}
    }
}
