package ru.sydevia.calendar;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
    public static final class drawable {
        public static final int widget_bg = 0x7f010002;
        public static final int ic_launcher = 0x7f010000;
        public static final int widget_shift_bg = 0x7f010006;
        public static final int ic_notification = 0x7f010001;
        public static final int widget_health_alert = 0x7f010003;
        public static final int widget_health_warning = 0x7f010005;
        public static final int widget_health_good = 0x7f010004;
    }
    public static final class layout {
        public static final int widget_shift_compact = 0x7f030002;
        public static final int widget_month = 0x7f030000;
        public static final int widget_shift = 0x7f030001;
    }
    public static final class xml {
        public static final int widget_month = 0x7f050000;
        public static final int widget_shift = 0x7f050001;
    }
    public static final class id {
        public static final int widget_day_0 = 0x7f020000;
        public static final int widget_day_1 = 0x7f020001;
        public static final int widget_day_2 = 0x7f02000c;
        public static final int widget_day_3 = 0x7f020017;
        public static final int widget_day_4 = 0x7f020022;
        public static final int widget_day_5 = 0x7f020025;
        public static final int widget_day_6 = 0x7f020026;
        public static final int widget_day_7 = 0x7f020027;
        public static final int widget_day_8 = 0x7f020028;
        public static final int widget_day_9 = 0x7f020029;
        public static final int widget_day_10 = 0x7f020002;
        public static final int widget_day_11 = 0x7f020003;
        public static final int widget_day_12 = 0x7f020004;
        public static final int widget_day_13 = 0x7f020005;
        public static final int widget_day_14 = 0x7f020006;
        public static final int widget_day_15 = 0x7f020007;
        public static final int widget_day_16 = 0x7f020008;
        public static final int widget_day_17 = 0x7f020009;
        public static final int widget_day_18 = 0x7f02000a;
        public static final int widget_day_19 = 0x7f02000b;
        public static final int widget_day_20 = 0x7f02000d;
        public static final int widget_day_21 = 0x7f02000e;
        public static final int widget_day_22 = 0x7f02000f;
        public static final int widget_day_23 = 0x7f020010;
        public static final int widget_day_24 = 0x7f020011;
        public static final int widget_day_25 = 0x7f020012;
        public static final int widget_day_26 = 0x7f020013;
        public static final int widget_day_27 = 0x7f020014;
        public static final int widget_day_28 = 0x7f020015;
        public static final int widget_day_29 = 0x7f020016;
        public static final int widget_day_30 = 0x7f020018;
        public static final int widget_day_31 = 0x7f020019;
        public static final int widget_day_32 = 0x7f02001a;
        public static final int widget_day_33 = 0x7f02001b;
        public static final int widget_day_34 = 0x7f02001c;
        public static final int widget_day_35 = 0x7f02001d;
        public static final int widget_day_36 = 0x7f02001e;
        public static final int widget_day_37 = 0x7f02001f;
        public static final int widget_day_38 = 0x7f020020;
        public static final int widget_day_39 = 0x7f020021;
        public static final int widget_day_40 = 0x7f020023;
        public static final int widget_day_41 = 0x7f020024;
        public static final int widget_prev = 0x7f020030;
        public static final int widget_today = 0x7f020036;
        public static final int widget_detail = 0x7f02002a;
        public static final int widget_title = 0x7f020035;
        public static final int widget_legend = 0x7f02002e;
        public static final int widget_next = 0x7f02002f;
        public static final int widget_following = 0x7f02002b;
        public static final int widget_hint = 0x7f02002d;
        public static final int widget_root = 0x7f020031;
        public static final int widget_timer = 0x7f020033;
        public static final int widget_timer_label = 0x7f020034;
        public static final int widget_stamp = 0x7f020032;
        public static final int widget_health = 0x7f02002c;
    }
}
