package app.dravato;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f04002c;
        public static int window_background = 0x7f040031;
    }

    public static final class drawable {
        private drawable() {}

        public static int dravato_login_art = 0x7f060002;
        public static int dravato_login_badge = 0x7f060003;
        public static int ic_bb_calendar = 0x7f060021;
        public static int ic_bb_check = 0x7f060022;
        public static int ic_bb_clock = 0x7f060023;
        public static int ic_bb_cloud_off = 0x7f060024;
        public static int ic_bb_cloud_up = 0x7f060025;
        public static int ic_bb_diaper = 0x7f060026;
        public static int ic_bb_feeding = 0x7f060027;
        public static int ic_bb_feeding_both = 0x7f060028;
        public static int ic_bb_feeding_left = 0x7f060029;
        public static int ic_bb_feeding_right = 0x7f06002a;
        public static int ic_bb_notes = 0x7f06002b;
        public static int ic_bb_pumping = 0x7f06002c;
        public static int ic_bb_sleep = 0x7f06002d;
        public static int ic_bb_tummy_time = 0x7f06002e;
        public static int ic_bb_warning = 0x7f06002f;
        public static int ic_launcher_foreground = 0x7f060036;
        public static int preview_care_dashboard = 0x7f060044;
        public static int preview_chip_idle = 0x7f060045;
        public static int preview_chip_running = 0x7f060046;
        public static int preview_quick_actions = 0x7f060047;
        public static int preview_widget_bg = 0x7f060048;
    }

    public static final class layout {
        private layout() {}

        public static int preview_care_dashboard = 0x7f0a0258;
        public static int preview_quick_actions = 0x7f0a0259;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d0003;
        public static int care_dashboard_widget_description = 0x7f0d000b;
        public static int care_dashboard_widget_label = 0x7f0d000c;
        public static int quick_actions_widget_description = 0x7f0d005b;
        public static int quick_actions_widget_label = 0x7f0d005c;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0e0000;
    }

    public static final class xml {
        private xml() {}

        public static int care_dashboard_widget_info = 0x7f100000;
        public static int network_security_config = 0x7f100001;
        public static int quick_actions_widget_info = 0x7f100002;
    }
}
