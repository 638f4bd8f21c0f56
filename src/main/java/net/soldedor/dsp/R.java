package net.soldedor.dsp;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 2131165328;
        public static int ic_stat_dsp = 2131165337;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int need_permissions = 2131689627;
        public static int stop = 2131689640;
    }
    public static final class style {
        private style() {}
        public static int Theme_Dsp = 2131755559;
    }
}
