package com.meldelix.sdk.mobileads;

public final class R {
    public static final class drawable {
        public static final int btn_close_off = 0x7f02003e;
        public static final int btn_close_on = 0x7f02003f;
        public static final int progress_color = 0x7f0200a9;
        public static final int round_shape_button = 0x7f0200aa;
        public static final int timer_circle = 0x7f0200ac;
    }
    public static final class raw {
        public static final int default_settings = 0x7f050000;
        public static final int format = 0x7f050001;
        public static final int w2e_congrats = 0x7f050002;
        public static final int w2e_congrats_default = 0x7f050003;
    }
    public static final class string {
        public static final int app_name = 0x7f070026;
    }
    public static final class layout {
        public static final int power_bar = 0x7f030067;
        public static final int redirect = 0x7f030069;
        public static final int timer = 0x7f03006e;
    }
    public static final class id {
        public static final int powerBar = 0x7f0b0102;
        public static final int redirectButton = 0x7f0b0106;
        public static final int timerAnimationLayout = 0x7f0b0107;
        public static final int timerAnimationView = 0x7f0b0108;
        public static final int timerLabel = 0x7f0b0109;
    }
    public static final class anim {
        public static final int fade_in = 0x7f04000e;
        public static final int fade_out = 0x7f04000f;
        public static final int timer_rotate = 0x7f040014;
    }
}
