package com.example.lchaobase;

public final class R {
    public static final class color {
        public static final int bg=0x7f050007;
        public static final int gray=0x7f050009;
        public static final int gray_light=0x7f050008;
    }
    public static final class drawable {
        public static final int tab_bg=0x7f02008d;
    }
    public static final class id {
        public static final int main_container=0x7f080069;
        public static final int main_tab=0x7f080068;
        public static final int main_tab_image_move=0x7f08006a;
    }
    public static final class layout {
        public static final int main_tab_frame=0x7f030047;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
}
