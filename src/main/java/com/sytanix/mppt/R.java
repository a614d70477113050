package com.sytanix.mppt;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_bg = 2131034207;

        private color() {}
    }

    public static final class drawable {
        public static int card_bg = 2131165313;
        public static int ic_connect = 2131165328;
        public static int ic_history = 2131165329;
        public static int ic_launcher = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_monitor = 2131165336;
        public static int ic_settings = 2131165342;

        private drawable() {}
    }

    public static final class id {
        public static int bottom_nav = 2131230814;
        public static int btn_history_query = 2131230819;
        public static int btn_save = 2131230820;
        public static int btn_test = 2131230821;
        public static int btn_write = 2131230822;
        public static int chart_webview = 2131230836;
        public static int container = 2131230850;
        public static int et_host = 2131230906;
        public static int et_port = 2131230907;
        public static int et_value = 2131230908;
        public static int history_list = 2131230940;
        public static int nav_connect = 2131231032;
        public static int nav_history = 2131231033;
        public static int nav_monitor = 2131231034;
        public static int nav_settings = 2131231035;
        public static int sp_param = 2131231141;
        public static int tv_battery = 2131231214;
        public static int tv_connect_result = 2131231215;
        public static int tv_fault = 2131231216;
        public static int tv_gen = 2131231217;
        public static int tv_h_body = 2131231218;
        public static int tv_h_time = 2131231219;
        public static int tv_history_range = 2131231220;
        public static int tv_power = 2131231221;
        public static int tv_pv = 2131231222;
        public static int tv_set_result = 2131231223;
        public static int tv_soc = 2131231224;
        public static int tv_state = 2131231225;
        public static int tv_temp = 2131231226;
        public static int tv_update = 2131231227;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int fragment_connect = 2131427373;
        public static int fragment_history = 2131427374;
        public static int fragment_monitor = 2131427375;
        public static int fragment_settings = 2131427376;
        public static int item_history = 2131427379;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int Theme_MPPTMonitor = 2131821095;
        public static int value = 2131821671;
        public static int wrap = 2131821672;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {}
    }
}
