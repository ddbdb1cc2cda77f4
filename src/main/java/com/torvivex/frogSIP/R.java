package com.torvivex.frogSIP;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 0x7f030000;
        public static int load_local_libs = 0x7f030001;
        public static int qt_libs = 0x7f030002;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f06002b;
        public static int colorNotifications = 0x7f06002c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_hangup = 0x7f080079;
        public static int ic_notification = 0x7f08007a;
        public static int ic_notification_large = 0x7f08007b;
        public static int ic_pickup_green = 0x7f08007c;
        public static int icon = 0x7f08007d;
        public static int logo = 0x7f08007e;
        public static int rounded_corner = 0x7f08008c;
        public static int splash = 0x7f08008d;
    }

    public static final class id {
        private id() {}

        public static int acceptButton = 0x7f09000c;
        public static int callerName = 0x7f090065;
        public static int declineButton = 0x7f09007d;
        public static int imageView = 0x7f0900b1;
        public static int incomingCall = 0x7f0900b4;
        public static int linearLayout = 0x7f0900c1;
        public static int linearLayout2 = 0x7f0900c2;
    }

    public static final class layout {
        private layout() {}

        public static int full_screen_dialog = 0x7f0c001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_adaptive_back = 0x7f0d0001;
        public static int ic_launcher_adaptive_fore = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int accept_call = 0x7f0f001b;
        public static int alert_notification_channel_id = 0x7f0f001c;
        public static int alert_notification_channel_name = 0x7f0f001d;
        public static int app_name = 0x7f0f001f;
        public static int bundle_local_qt_libs = 0x7f0f0020;
        public static int call_back = 0x7f0f0021;
        public static int caller_name = 0x7f0f0029;
        public static int decline_call = 0x7f0f003c;
        public static int default_notification_channel_id = 0x7f0f003d;
        public static int default_notification_channel_name = 0x7f0f003e;
        public static int default_web_client_id = 0x7f0f003f;
        public static int fatal_error_msg = 0x7f0f0040;
        public static int gcm_defaultSenderId = 0x7f0f0042;
        public static int google_api_key = 0x7f0f0043;
        public static int google_app_id = 0x7f0f0044;
        public static int google_crash_reporting_api_key = 0x7f0f0045;
        public static int google_storage_bucket = 0x7f0f0046;
        public static int incoming_call = 0x7f0f0047;
        public static int missed_call = 0x7f0f0048;
        public static int project_id = 0x7f0f0049;
        public static int service_info = 0x7f0f004b;
        public static int service_name = 0x7f0f004c;
        public static int static_init_classes = 0x7f0f004d;
        public static int system_libs_prefix = 0x7f0f004f;
        public static int use_local_qt_libs = 0x7f0f0050;
    }

    public static final class xml {
        private xml() {}

        public static int qtprovider_paths = 0x7f120000;
    }
}
