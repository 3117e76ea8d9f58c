package com.ixmenia.walk;

/**
 *  R contains static integer constants representing resources.
 *  It is a convenience to access the resources by name inside your code.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_kaaba = 0x7f040007;
        public static int ic_walkman = 0x7f040008;
    }

    public static final class font {
        private font() {}

        public static int inter_bold = 0x7f050000;
        public static int inter_extrabold = 0x7f050001;
        public static int inter_medium = 0x7f050002;
        public static int inter_regular = 0x7f050003;
        public static int inter_semibold = 0x7f050004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Walkman = 0x7f0a000f;
    }
}
