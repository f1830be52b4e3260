package de.calrorix.wizard.library;

public final class R {
    public static final class attr {
        public static final int transition = 0x7f010043;
        public static final int duration = 0x7f01000c;
        public static final int interpolator = 0x7f01000d;
        public static final int startDelay = 0x7f010042;
        public static final int fromScene = 0x7f010044;
        public static final int toScene = 0x7f010045;
        public static final int transitionOrdering = 0x7f010046;
        public static final int targetId = 0x7f010047;
        public static final int defaultDividerPadding = 0x7f01001a;
        public static final int fadingMode = 0x7f01001b;
        public static final int floatLabelColor = 0x7f01001c;
        public static final int headerText = 0x7f010014;
        public static final int horizontalSpacing = 0x7f01001d;
        public static final int verticalSpacing = 0x7f01001e;
        public static final int layout_breakLine = 0x7f01001f;
        public static final int layout_horizontalSpacing = 0x7f010020;
    }
    public static final class color {
        public static final int u_action_orange;
        public static final int u_action_yellow = 0x7f0a003d;
        public static final int u_action_red = 0x7f0a003c;
        public static final int u_action_blue = 0x7f0a0038;
        public static final int u_action_green = 0x7f0a003a;
        public static final int u_background = 0x7f0a003e;
        public static final int u_text_dark = 0x7f0a0046;
        public static final int u_text_middle = 0x7f0a0049;
        public static final int u_text_disabled_color = 0x7f0a0047;
        public static final int u_error;
        public static final int u_error_light;
        public static final int u_text_headline = 0x7f0a0048;
        public static final int u_action_color = 0x7f0a0039;
        public static final int u_lighter_gray = 0x7f0a0044;
        public static final int u_middle_gray = 0x7f0a0045;
        public static final int u_light_gray = 0x7f0a0043;
        public static final int u_darkest_gray = 0x7f0a0040;
        public static final int u_border_dark = 0x7f0a003f;
        public static final int transparent = 0x7f0a0037;
        public static final int white;
        public static final int white_semi_transparent = 0x7f0a0054;
        public static final int black_overlay = 0x7f0a0005;
        public static final int textview_color = 0x7f0a0057;

        static {
            u_action_orange = 0x7f0a003b;
            u_error = 0x7f0a0041;
            u_error_light = 0x7f0a0042;
            white = 0x7f0a0053;
        }
    }
    public static final class dimen {
        public static final int icon_size = 0x7f0b001f;
        public static final int logo_size = 0x7f0b0023;
        public static final int padding = 0x7f0b0028;
        public static final int collapsed_header_height = 0x7f0b0009;
        public static final int label_height = 0x7f0b0021;
        public static final int separator_height = 0x7f0b0032;
        public static final int padding_card_outer = 0x7f0b002b;
        public static final int padding_card_inner = 0x7f0b0029;
        public static final int padding_card_inner_and_outer = 0x7f0b002a;
        public static final int default_view_height = 0x7f0b0018;
        public static final int text_margin_small = 0x7f0b0035;
        public static final int text_display_1 = 0x7f0b0033;
        public static final int text_headline = 0x7f0b0034;
        public static final int text_title = 0x7f0b0038;
        public static final int text_primary = 0x7f0b0036;
        public static final int text_secondary = 0x7f0b0037;
        public static final int btn_submit_height;
        public static final int last_card_visible;
        public static final int padding_wizard_nooverscroll;

        static {
            btn_submit_height = 0x7f0b0006;
            last_card_visible = 0x7f0b0022;
            padding_wizard_nooverscroll = 0x7f0b002c;
        }
    }
    public static final class id {
        public static final int divider_top = 0x7f0f00de;
        public static final int divider_bottom;
        public static final int info_layout;
        public static final int info_layout_text;
        public static final int info_Font_Awesome;
        public static final int check_side = 0x7f0f00e5;
        public static final int check_Font_Awesome;
        public static final int check_termin_title;
        public static final int tv_finish_text;
        public static final int tv_AGB;
        public static final int btn_down = 0x7f0f00c2;
        public static final int btn_submit;
        public static final int btn_up = 0x7f0f004f;
        public static final int checkBox;
        public static final int container;
        public static final int current_scene = 0x7f0f0000;
        public static final int divider;
        public static final int edit_text = 0x7f0f0001;
        public static final int fade_in = 0x7f0f0003;
        public static final int fade_in_out = 0x7f0f0004;
        public static final int fade_out = 0x7f0f0005;
        public static final int float_label = 0x7f0f0002;
        public static final int floatlabel_text;
        public static final int iv_icon = 0x7f0f00bd;
        public static final int layout_header;
        public static final int left_bar = 0x7f0f00e3;
        public static final int root = 0x7f0f005f;
        public static final int separator1 = 0x7f0f0023;
        public static final int separator2 = 0x7f0f00c4;
        public static final int sequential = 0x7f0f0011;
        public static final int spinner;
        public static final int text1;
        public static final int text2;
        public static final int textswitcher = 0x7f0f00c3;
        public static final int textview;
        public static final int together = 0x7f0f0012;
        public static final int touchview;
        public static final int tv_header;
        public static final int tv_icon;

        static {
            btn_submit = 0x7f0f0052;
            checkBox = 0x7f0f00be;
            check_Font_Awesome = 0x7f0f00e4;
            check_termin_title = 0x7f0f00e6;
            container = 0x7f0f0017;
            divider = 0x7f0f004a;
            divider_bottom = 0x7f0f00e2;
            floatlabel_text = 0x7f0f00ad;
            info_Font_Awesome = 0x7f0f00e0;
            info_layout = 0x7f0f00df;
            info_layout_text = 0x7f0f00e1;
            layout_header = 0x7f0f00a4;
            spinner = 0x7f0f00c1;
            text1 = 0x7f0f001e;
            text2 = 0x7f0f0034;
            textview = 0x7f0f00bf;
            touchview = 0x7f0f00c0;
            tv_AGB = 0x7f0f00e8;
            tv_finish_text = 0x7f0f00e7;
            tv_header = 0x7f0f0031;
            tv_icon = 0x7f0f0094;
        }
    }
    public static final class drawable {
        public static final int divider_no_padding = 0x7f02002e;
        public static final int ic_action_accept;
        public static final int ic_action_next_item = 0x7f02004c;
        public static final int ic_action_previous_item = 0x7f02004f;
        public static final int ic_action_search = 0x7f020050;
        public static final int ic_launcher = 0x7f020059;

        static {
            ic_action_accept = 0x7f02003a;
        }
    }
    public static final class layout {
        public static final int view_wizard_list_view;
        public static final int view_wizard_display;
        public static final int wizard_view_card;
        public static final int divider;
        public static final int float_label = 0x7f03000f;
        public static final int header = 0x7f03001e;
        public static final int view_card = 0x7f030041;
        public static final int view_edit_text;
        public static final int view_group = 0x7f030049;
        public static final int view_key_value = 0x7f03004a;
        public static final int view_key_value_fontawesome = 0x7f03004b;
        public static final int view_list;
        public static final int view_list_item;
        public static final int view_list_item_with_checkbox;
        public static final int view_list_popup;
        public static final int view_list_sideways = 0x7f030050;

        static {
            divider = 0x7f03000e;
            view_edit_text = 0x7f030045;
            view_list = 0x7f03004c;
            view_list_item = 0x7f03004d;
            view_list_item_with_checkbox = 0x7f03004e;
            view_list_popup = 0x7f03004f;
            view_wizard_display = 0x7f030058;
            view_wizard_list_view = 0x7f030059;
            wizard_view_card = 0x7f03005a;
        }
    }
    public static final class style {
        public static final int AppTheme = 0x7f0d0013;
        public static final int HeaderCardInner = 0x7f0d001d;
    }
    public static final class anim {
        public static final int slide_left_in = 0x7f040003;
        public static final int slide_left_out = 0x7f040004;
        public static final int slide_right_in = 0x7f040005;
        public static final int slide_right_out = 0x7f040006;
    }
    public static final class string {
        public static final int app_name = 0x7f080027;
        public static final int libwizard_infos_of_shop = 0x7f0800ac;
        public static final int libwizard_next = 0x7f0800ae;

        public static final int libwizard_back;
        public static final int libwizard_cancel;
        public static final int libwizard_last_step;
        public static final int libwizard_nothing_selected;
        public static final int libwizard_person;
        public static final int libwizard_persons;
        public static final int libwizard_selection_not_possible;
        public static final int libwizard_submit;

        static {
            libwizard_back = 0x7f0800aa;
            libwizard_cancel = 0x7f0800ab;
            libwizard_last_step = 0x7f0800ad;
            libwizard_nothing_selected = 0x7f0800af;
            libwizard_person = 0x7f0800b0;
            libwizard_persons = 0x7f0800b1;
            libwizard_selection_not_possible = 0x7f0800b2;
            libwizard_submit = 0x7f0800b3;
        }
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a Animator.
         */
        public static final int[] Animator = {
            0x7f01000d
        };
        /**
         * <p>This symbol is the offset where the {@link attr#interpolator}
         * attribute's value can be found in the {@link #Animator} array.
         */
        public static final int Animator_interpolator = 0;
        /**
         * Attributes that can be used with a CardView.
         */
        public static final int[] CardView = {
            0x7f010007,
            0x7f010008,
            0x7f010009,
            0x7f010014
        };
        /**
         * <p>This symbol is the offset where the {@link attr#headerText}
         * attribute's value can be found in the {@link #CardView} array.
         */
        public static final int CardView_headerText = 3;
        /**
         * Attributes that can be used with a DividableLinearLayout.
         */
        public static final int[] DividableLinearLayout = {
            0x7f01001a
        };
        /**
         * <p>This symbol is the offset where the {@link attr#defaultDividerPadding}
         * attribute's value can be found in the {@link #DividableLinearLayout} array.
         */
        public static final int DividableLinearLayout_defaultDividerPadding = 0;
        /**
         * Attributes that can be used with a Fade.
         */
        public static final int[] Fade = {
            0x7f01001b
        };
        /**
         * <p>This symbol is the offset where the {@link attr#fadingMode}
         * attribute's value can be found in the {@link #Fade} array.
         */
        public static final int Fade_fadingMode = 0;
        /**
         * Attributes that can be used with a FloatLabel.
         */
        public static final int[] FloatLabel = {
            0x0101009a, 0x010100f2, 0x0101014f, 0x01010150,
            0x01010220, 0x7f01001c
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#textColorHint}
         * attribute's value can be found in the {@link #FloatLabel} array.
         *
         * @attr name android:textColorHint
         */
        public static final int FloatLabel_android_textColorHint = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#layout}
         * attribute's value can be found in the {@link #FloatLabel} array.
         *
         * @attr name android:layout
         */
        public static final int FloatLabel_android_layout = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#text}
         * attribute's value can be found in the {@link #FloatLabel} array.
         *
         * @attr name android:text
         */
        public static final int FloatLabel_android_text = 2;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#hint}
         * attribute's value can be found in the {@link #FloatLabel} array.
         *
         * @attr name android:hint
         */
        public static final int FloatLabel_android_hint = 3;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#inputType}
         * attribute's value can be found in the {@link #FloatLabel} array.
         *
         * @attr name android:inputType
         */
        public static final int FloatLabel_android_inputType = 4;
        /**
         * <p>This symbol is the offset where the {@link attr#floatLabelColor}
         * attribute's value can be found in the {@link #FloatLabel} array.
         */
        public static final int FloatLabel_floatLabelColor = 5;
        /**
         * Attributes that can be used with a FlowLayout.
         */
        public static final int[] FlowLayout = {
            0x7f01001d, 0x7f01001e
        };
        /**
         * <p>This symbol is the offset where the {@link attr#horizontalSpacing}
         * attribute's value can be found in the {@link #FlowLayout} array.
         */
        public static final int FlowLayout_horizontalSpacing = 0;
        /**
         * <p>This symbol is the offset where the {@link attr#verticalSpacing}
         * attribute's value can be found in the {@link #FlowLayout} array.
         */
        public static final int FlowLayout_verticalSpacing = 1;
        /**
         * Per-child layout information associated with FlowLayout.
         * @see android.view.ViewGroup.LayoutParams
         */
        public static final int[] FlowLayout_LayoutParams = {
            0x7f01001f, 0x7f010020
        };
        /**
         * <p>This symbol is the offset where the {@link attr#layout_breakLine}
         * attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.
         */
        public static final int FlowLayout_LayoutParams_layout_breakLine = 0;
        /**
         * <p>This symbol is the offset where the {@link attr#layout_horizontalSpacing}
         * attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.
         */
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        /**
         * Attributes that can be used with a Transition.
         */
        public static final int[] Transition = {
            0x7f01000c, 0x7f01000d, 0x7f010042
        };
        /**
         * <p>This symbol is the offset where the {@link attr#duration}
         * attribute's value can be found in the {@link #Transition} array.
         */
        public static final int Transition_duration = 0;
        /**
         * <p>This symbol is the offset where the {@link attr#interpolator}
         * attribute's value can be found in the {@link #Transition} array.
         */
        public static final int Transition_interpolator = 1;
        /**
         * <p>This symbol is the offset where the {@link attr#startDelay}
         * attribute's value can be found in the {@link #Transition} array.
         */
        public static final int Transition_startDelay = 2;
        /**
         * Attributes that can be used with a TransitionManager.
         */
        public static final int[] TransitionManager = {
            0x7f010043, 0x7f010044, 0x7f010045
        };
        /**
         * <p>This symbol is the offset where the {@link attr#transition}
         * attribute's value can be found in the {@link #TransitionManager} array.
         */
        public static final int TransitionManager_transition = 0;
        /**
         * <p>This symbol is the offset where the {@link attr#fromScene}
         * attribute's value can be found in the {@link #TransitionManager} array.
         */
        public static final int TransitionManager_fromScene = 1;
        /**
         * <p>This symbol is the offset where the {@link attr#toScene}
         * attribute's value can be found in the {@link #TransitionManager} array.
         */
        public static final int TransitionManager_toScene = 2;
        /**
         * Attributes that can be used with a TransitionSet.
         */
        public static final int[] TransitionSet = {
            0x7f010046
        };
        /**
         * <p>This symbol is the offset where the {@link attr#transitionOrdering}
         * attribute's value can be found in the {@link #TransitionSet} array.
         */
        public static final int TransitionSet_transitionOrdering = 0;
        /**
         * Attributes that can be used with a TransitionTarget.
         */
        public static final int[] TransitionTarget = {
            0x7f010047
        };
        /**
         * <p>This symbol is the offset where the {@link attr#targetId}
         * attribute's value can be found in the {@link #TransitionTarget} array.
         */
        public static final int TransitionTarget_targetId = 0;
    }
}
