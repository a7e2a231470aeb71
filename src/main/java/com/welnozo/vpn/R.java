package com.welnozo.vpn;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_bg = 0x7f040000;
        public static int ic_fg = 0x7f040007;
        public static int logo = 0x7f040008;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class xml {
        public static int network_security = 0x7f0c0000;

        private xml() {}
    }
}
