package com.elvoro.comboseekbar;

public final class R {

	public static final class attr {
        public static final int c_textSize=0x7f0100c5;
        public static final int color1=0x7f010000;
        public static final int multiline=0x7f0100c4;
    }

    public static final class styleable {
        public static final int[] ComboSeekBar = { 0x7F010000, 0x7F0100C4, 0x7F0100C5 };
        public static final int ComboSeekBar_c_textSize = 2;
        public static final int ComboSeekBar_color1 = 0;
        public static final int ComboSeekBar_multiline = 1;
    }

    public static final class string {
        public static final int app_name = 0x7f080138;
    }

    public static final class style {
        public static final int AppTheme = 0x7f0a00a8;
    }
}
