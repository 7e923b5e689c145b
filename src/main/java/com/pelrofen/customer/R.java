package com.pelrofen.customer;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int check_update = 0x7f020001;
    }

    public static final class drawable {
        public static final int xiaoyu = 0x7f010000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class xml {
        public static final int shortcuts = 0x7f040000;
    }
}
