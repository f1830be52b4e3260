package de.calrorix.library.ui;

public final class R {
    public static final class attr {
        public static final int defaultDividerPadding = 0x7f01001a;
        public static final int headerText = 0x7f010014;
        public static final int horizontalSpacing = 0x7f01001d;
        public static final int layout_breakLine = 0x7f01001f;
        public static final int layout_horizontalSpacing = 0x7f010020;
        public static final int verticalSpacing = 0x7f01001e;
    }

    public static final class color {
        public static final int black_overlay = 0x7f0a0005;
        public static final int transparent = 0x7f0a0037;
        public static final int u_action_blue = 0x7f0a0038;
        public static final int u_action_color = 0x7f0a0039;
        public static final int u_action_green = 0x7f0a003a;
        public static final int u_action_orange = 0x7f0a003b;
        public static final int u_action_red = 0x7f0a003c;
        public static final int u_action_yellow = 0x7f0a003d;
        public static final int u_background = 0x7f0a003e;
        public static final int u_border_dark = 0x7f0a003f;
        public static final int u_darkest_gray = 0x7f0a0040;
        public static final int u_light_gray = 0x7f0a0043;
        public static final int u_lighter_gray = 0x7f0a0044;
        public static final int u_middle_gray = 0x7f0a0045;
        public static final int u_text_dark = 0x7f0a0046;
        public static final int u_text_headline = 0x7f0a0048;
        public static final int u_text_middle = 0x7f0a0049;
        public static final int white = 0x7f0a0053;
        public static final int white_semi_transparent = 0x7f0a0054;
    }

    public static final class dimen {
        public static final int icon_size = 0x7f0b001f;
        public static final int logo_size = 0x7f0b0023;
        public static final int padding_card_inner = 0x7f0b0029;
        public static final int padding_card_inner_and_outer = 0x7f0b002a;
        public static final int padding_card_outer = 0x7f0b002b;
        public static final int separator_height = 0x7f0b0032;
        public static final int text_display_1 = 0x7f0b0033;
        public static final int text_headline = 0x7f0b0034;
        public static final int text_margin_small = 0x7f0b0035;
        public static final int text_primary = 0x7f0b0036;
        public static final int text_secondary = 0x7f0b0037;
        public static final int text_title = 0x7f0b0038;
    }

    public static final class id {
        public static final int container = 0x7f0f0017;
        public static final int iv_icon = 0x7f0f00bd;
        public static final int root = 0x7f0f005f;
        public static final int text1 = 0x7f0f001e;
        public static final int text2 = 0x7f0f0034;
        public static final int tv_header = 0x7f0f0031;
        public static final int tv_icon = 0x7f0f0094;
    }

    public static final class layout {
        public static final int view_card = 0x7f030041;
        public static final int view_group = 0x7f030049;
        public static final int view_key_value = 0x7f03004a;
        public static final int view_key_value_fontawesome = 0x7f03004b;
    }

    public static final class style {
        public static final int HeaderCardInner = 0x7f0d001d;
    }

    public static final class styleable {
        public static final int[] CardView = { 0x7f010007, 0x7f010008, 0x7f010009, 0x7f010014 };
        public static final int CardView_headerText = 0x00000003;
        public static final int[] DividableLinearLayout = { 0x7f01001a };
        public static final int DividableLinearLayout_defaultDividerPadding = 0x00000000;
        public static final int[] FlowLayout = { 0x7f01001d, 0x7f01001e };
        public static final int[] FlowLayout_LayoutParams = { 0x7f01001f, 0x7f010020 };
        public static final int FlowLayout_LayoutParams_layout_breakLine = 0x00000000;
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 0x00000001;
        public static final int FlowLayout_horizontalSpacing = 0x00000000;
        public static final int FlowLayout_verticalSpacing = 0x00000001;
    }
}
