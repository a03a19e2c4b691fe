package net.fendevik.vexel;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0e001c;
        private string() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f070072;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        private xml() {}
    }

    public static final class color {
        public static int vexel_bg = 0x7f050064;
        public static int vexel_gold = 0x7f050065;
        public static int vexel_green = 0x7f050066;
        public static int vexel_muted = 0x7f050067;
        public static int vexel_red = 0x7f050068;
        public static int vexel_text = 0x7f050069;
        private color() {}
    }

    public static final class style {
        public static int Theme_Vexel = 0x7f0f010a;
        private style() {}
    }
}
