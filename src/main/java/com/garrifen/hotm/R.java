package com.garrifen.hotm;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 2131492864;
        public static int app_icon_round = 2131492865;
        public static int ic_launcher_background = 2131492866;
        public static int ic_launcher_foreground = 2131492867;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689513;
        public static int default_web_client_id = 2131689563;
        public static int firebase_database_url = 2131689569;
        public static int gcm_defaultSenderId = 2131689571;
        public static int google_api_key = 2131689572;
        public static int google_app_id = 2131689573;
        public static int google_crash_reporting_api_key = 2131689574;
        public static int google_storage_bucket = 2131689575;
        public static int project_id = 2131689639;
    }
}
