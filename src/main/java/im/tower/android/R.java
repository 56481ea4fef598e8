package im.tower.android;

/**
 * Wrapper class for all resources under res/.
 *
 * Use variables of this class to access resources, e.g. {@code R.string.app_name}.
 */
public final class R {

    public static final class anim {
        public static final int slide_down = 0x7f040000;
        public static final int slide_in = 0x7f040001;
        public static final int slide_in_from_bottom = 0x7f040002;
        public static final int slide_in_from_top = 0x7f040003;
        public static final int slide_out = 0x7f040004;
        public static final int slide_out_to_bottom = 0x7f040005;
        public static final int slide_out_to_top = 0x7f040006;
        public static final int slide_up = 0x7f040007;
        public static final int static_200 = 0x7f040008;
        public static final int static_300 = 0x7f040009;
    }

    public static final class array {
        public static final int lists = 0x7f0c0000;
        public static final int notification_fliters = 0x7f0c0001;
    }

    public static final class attr {

        public static final int behindOffset = 0x7f010003;
        public static final int behindScrollScale = 0x7f010005;
        public static final int behindWidth = 0x7f010004;
        public static final int border_color = 0x7f010023;
        public static final int border_width = 0x7f010022;
        public static final int buttonBarButtonStyle = 0x7f010027;
        public static final int buttonBarStyle = 0x7f010026;
        public static final int corner_radius = 0x7f010021;
        public static final int fadeDegree = 0x7f01000b;
        public static final int fadeEnabled = 0x7f01000a;
        public static final int is_oval = 0x7f010025;
        public static final int mode = 0x7f010000;
        public static final int ptrAdapterViewBackground = 0x7f01001e;
        public static final int ptrAnimationStyle = 0x7f01001a;
        public static final int ptrDrawable = 0x7f010014;
        public static final int ptrDrawableBottom = 0x7f010020;
        public static final int ptrDrawableEnd = 0x7f010016;
        public static final int ptrDrawableStart = 0x7f010015;
        public static final int ptrDrawableTop = 0x7f01001f;
        public static final int ptrHeaderBackground = 0x7f01000f;
        public static final int ptrHeaderSubTextColor = 0x7f010011;
        public static final int ptrHeaderTextAppearance = 0x7f010018;
        public static final int ptrHeaderTextColor = 0x7f010010;
        public static final int ptrListViewExtrasEnabled = 0x7f01001c;
        public static final int ptrMode = 0x7f010012;
        public static final int ptrOverScroll = 0x7f010017;
        public static final int ptrRefreshableViewBackground = 0x7f01000e;
        public static final int ptrRotateDrawableWhilePulling = 0x7f01001d;
        public static final int ptrScrollingWhileRefreshingEnabled = 0x7f01001b;
        public static final int ptrShowIndicator = 0x7f010013;
        public static final int ptrSubHeaderTextAppearance = 0x7f010019;
        public static final int round_background = 0x7f010024;
        public static final int selectorDrawable = 0x7f01000d;
        public static final int selectorEnabled = 0x7f01000c;
        public static final int shadowDrawable = 0x7f010008;
        public static final int shadowWidth = 0x7f010009;
        public static final int touchModeAbove = 0x7f010006;
        public static final int touchModeBehind = 0x7f010007;
        public static final int viewAbove = 0x7f010001;
        public static final int viewBehind = 0x7f010002;
    }

    public static final class color {
        public static final int white = 0x7f070000;
        public static final int circle_background = 0x7f070001;
        public static final int line_background = 0x7f070002;
        public static final int numbers_text_color = 0x7f070006;
        public static final int done_text_color = 0x7f070022;
        public static final int done_text_color_normal = 0x7f070004;
        public static final int done_text_color_disabled = 0x7f070005;
        public static final int done_text_color_dark = 0x7f070023;
        public static final int done_text_color_dark_normal = 0x7f070016;
        public static final int done_text_color_dark_disabled = 0x7f070017;
        public static final int ampm_text_color = 0x7f070003;
        public static final int red = 0x7f070011;
        public static final int blue = 0x7f070008;
        public static final int transparent_black = 0x7f070007;
        public static final int red_focused = 0x7f070012;
        public static final int blue_focused = 0x7f070009;
        public static final int darker_blue = 0x7f07000b;
        public static final int neutral_pressed = 0x7f07000a;
        public static final int date_picker_text_normal = 0x7f07000c;
        public static final int date_picker_text_disabled = 0x7f07000d;
        public static final int date_picker_view_animator = 0x7f07000f;
        public static final int calendar_header = 0x7f07000e;
        public static final int calendar_selected_date_text = 0x7f070010;
        public static final int line_dark = 0x7f070015;
        public static final int done_disabled_dark = 0x7f070018;
        public static final int light_gray = 0x7f070013;
        public static final int dark_gray = 0x7f070014;
        public static final int app_bg = 0x7f070019;
        public static final int title_bg = 0x7f07001a;
        public static final int black_overlay = 0x7f07001b;
        public static final int delayed_todo_due_bg = 0x7f07001d;
        public static final int todo_due_bg = 0x7f07001c;
        public static final int highlight_bg = 0x7f07001e;
        public static final int search_result_subject = 0x7f07001f;
        public static final int date_picker_selector = 0x7f070020;
        public static final int date_picker_year_selector = 0x7f070021;
    }

    public static final class dimen {
        public static final int time_label_size = 0x7f090000;
        public static final int extra_time_label_margin = 0x7f090001;
        public static final int ampm_left_padding = 0x7f090004;
        public static final int ampm_label_size = 0x7f090002;
        public static final int done_label_size = 0x7f090003;
        public static final int separator_padding = 0x7f090005;
        public static final int header_height = 0x7f090006;
        public static final int footer_height = 0x7f090007;
        public static final int minimum_margin_sides = 0x7f090008;
        public static final int minimum_margin_top_bottom = 0x7f090009;
        public static final int picker_dimen = 0x7f09000a;
        public static final int date_picker_component_width = 0x7f09000b;
        public static final int date_picker_header_height = 0x7f09000c;
        public static final int selected_calendar_layout_height = 0x7f09000d;
        public static final int date_picker_view_animator_height = 0x7f09000e;
        public static final int done_button_height = 0x7f09000f;
        public static final int month_list_item_header_height = 0x7f090010;
        public static final int month_day_label_text_size = 0x7f090011;
        public static final int day_number_select_circle_radius = 0x7f090012;
        public static final int month_select_circle_radius = 0x7f090013;
        public static final int selected_date_year_size = 0x7f090014;
        public static final int selected_date_day_size = 0x7f090015;
        public static final int selected_date_month_size = 0x7f090016;
        public static final int date_picker_header_text_size = 0x7f090017;
        public static final int day_number_size = 0x7f090019;
        public static final int month_label_size = 0x7f090018;
        public static final int year_label_height = 0x7f09001a;
        public static final int year_label_text_size = 0x7f09001b;
        public static final int dialog_height = 0x7f09001c;
        public static final int left_side_width = 0x7f09001d;
        public static final int month_list_item_padding = 0x7f09001e;
        public static final int month_list_item_size = 0x7f09001f;
        public static final int time_label_right_padding = 0x7f090020;
        public static final int indicator_right_padding = 0x7f090021;
        public static final int indicator_corner_radius = 0x7f090022;
        public static final int indicator_internal_padding = 0x7f090023;
        public static final int header_footer_left_right_padding = 0x7f090024;
        public static final int header_footer_top_bottom_padding = 0x7f090025;
        public static final int activity_vertical_margin = 0x7f090027;
        public static final int activity_horizontal_margin = 0x7f090026;
        public static final int lpanel_shadow_width = 0x7f090029;
        public static final int lpanel_width = 0x7f090028;
        public static final int simditor_toolbar_height = 0x7f09002a;
        public static final int todo_widget_icon = 0x7f09002b;
    }

    public static final class drawable {
        public static final int activity_teams_li_bg = 0x7f020000;
        public static final int activity_teams_li_bg_active = 0x7f020001;
        public static final int activity_teams_li_bg_normal = 0x7f020002;
        public static final int autolistview_divider = 0x7f020003;
        public static final int avatar_bg = 0x7f020004;
        public static final int avatar_placeholder = 0x7f020005;
        public static final int black_bg_with_opacity_and_radius = 0x7f020006;
        public static final int black_bg_with_opacity_and_top_radius = 0x7f020007;
        public static final int btn = 0x7f020008;
        public static final int btn_active = 0x7f020009;
        public static final int btn_bg = 0x7f02000a;
        public static final int btn_disabled = 0x7f02000b;
        public static final int btn_ing = 0x7f02000c;
        public static final int default_ptr_flip = 0x7f02000d;
        public static final int default_ptr_rotate = 0x7f02000e;
        public static final int done_background_color = 0x7f02000f;
        public static final int done_background_color_dark = 0x7f020010;
        public static final int drop_shadow_no_top = 0x7f020011;
        public static final int ic_cal_36x35 = 0x7f020012;
        public static final int ic_cal_36x35_green = 0x7f020013;
        public static final int ic_cal_36x35_grey = 0x7f020014;
        public static final int ic_clear_search_api_holo_light = 0x7f020015;
        public static final int ic_download_dark = 0x7f020016;
        public static final int ic_download_dark_active = 0x7f020017;
        public static final int ic_download_dark_normal = 0x7f020018;
        public static final int ic_edit_46x16 = 0x7f020019;
        public static final int ic_edit_46x46_blue = 0x7f02001a;
        public static final int ic_edit_46x46_grey = 0x7f02001b;
        public static final int ic_launcher = 0x7f02001c;
        public static final int ic_mail_38x28 = 0x7f02001d;
        public static final int ic_mail_green_38x28 = 0x7f02001e;
        public static final int ic_mail_grey_38x28 = 0x7f02001f;
        public static final int ic_mark_read_holo_dark = 0x7f020020;
        public static final int ic_me_mail = 0x7f020021;
        public static final int ic_me_mail_active = 0x7f020022;
        public static final int ic_me_mail_normal = 0x7f020023;
        public static final int ic_me_star = 0x7f020024;
        public static final int ic_me_star_active = 0x7f020025;
        public static final int ic_me_star_normal = 0x7f020026;
        public static final int ic_me_todo = 0x7f020027;
        public static final int ic_me_todo_active = 0x7f020028;
        public static final int ic_me_todo_normal = 0x7f020029;
        public static final int ic_more_49x12 = 0x7f02002a;
        public static final int ic_more_49x12_blue = 0x7f02002b;
        public static final int ic_more_49x12_grey = 0x7f02002c;
        public static final int ic_pull_to_refresh = 0x7f02002d;
        public static final int ic_rounded_checkbox = 0x7f02002e;
        public static final int ic_rounded_checkbox_checked = 0x7f02002f;
        public static final int ic_rounded_checkbox_normal = 0x7f020030;
        public static final int ic_search_40x41 = 0x7f020031;
        public static final int ic_search_40x41_green = 0x7f020032;
        public static final int ic_search_40x41_grey = 0x7f020033;
        public static final int ic_signin_arrow = 0x7f020034;
        public static final int ic_signin_arrow_back = 0x7f020035;
        public static final int ic_star_40x38 = 0x7f020036;
        public static final int ic_star_green_40x38 = 0x7f020037;
        public static final int ic_star_grey_40x38 = 0x7f020038;
        public static final int ic_todo_36x36 = 0x7f020039;
        public static final int ic_todo_green_36x36 = 0x7f02003a;
        public static final int ic_todo_grey_36x36 = 0x7f02003b;
        public static final int ic_widget_todo = 0x7f02003c;
        public static final int indicator_arrow = 0x7f02003d;
        public static final int indicator_bg_bottom = 0x7f02003e;
        public static final int indicator_bg_top = 0x7f02003f;
        public static final int loading_logo = 0x7f020040;
        public static final int loading_ring = 0x7f020041;
        public static final int lpanel_btn_bg = 0x7f020042;
        public static final int lpanel_btn_bg_active = 0x7f020043;
        public static final int lpanel_btn_bg_normal = 0x7f020044;
        public static final int lpanel_btn_txt = 0x7f020045;
        public static final int lpanel_ic_notifications = 0x7f020046;
        public static final int lpanel_ic_notifications_active = 0x7f020047;
        public static final int lpanel_ic_notifications_active_with_reddot = 0x7f020048;
        public static final int lpanel_ic_notifications_normal = 0x7f020049;
        public static final int lpanel_ic_notifications_normal_with_reddot = 0x7f02004a;
        public static final int lpanel_ic_notifications_with_reddot = 0x7f02004b;
        public static final int lpanel_ic_progresses = 0x7f02004c;
        public static final int lpanel_ic_progresses_active = 0x7f02004d;
        public static final int lpanel_ic_progresses_normal = 0x7f02004e;
        public static final int lpanel_ic_projects = 0x7f02004f;
        public static final int lpanel_ic_projects_active = 0x7f020050;
        public static final int lpanel_ic_projects_normal = 0x7f020051;
        public static final int lpanel_ic_settings = 0x7f020052;
        public static final int lpanel_ic_settings_active = 0x7f020053;
        public static final int lpanel_ic_settings_normal = 0x7f020054;
        public static final int lpanel_shadow = 0x7f020055;
        public static final int notification_logo = 0x7f020056;
        public static final int progress_horizontal_holo_light_transparent_bg = 0x7f020057;
        public static final int progress_primary_holo_light = 0x7f020058;
        public static final int progress_secondary_holo_light = 0x7f020059;
        public static final int pull_to_refresh_ic_loading = 0x7f02005a;
        public static final int search_form_bg = 0x7f02005b;
        public static final int select_ic_opt = 0x7f02005c;
        public static final int select_ic_opt_active = 0x7f02005d;
        public static final int select_ic_opt_normal = 0x7f02005e;
        public static final int select_li_bg = 0x7f02005f;
        public static final int select_li_bg_active = 0x7f020060;
        public static final int select_li_bg_normal = 0x7f020061;
        public static final int select_title_btn_cancel_bg = 0x7f020062;
        public static final int select_title_btn_cancel_bg_active = 0x7f020063;
        public static final int select_title_btn_cancel_bg_normal = 0x7f020064;
        public static final int select_title_btn_done_bg = 0x7f020065;
        public static final int select_title_btn_done_bg_active = 0x7f020066;
        public static final int select_title_btn_done_bg_normal = 0x7f020067;
        public static final int sign_in_btn = 0x7f020068;
        public static final int sign_in_btn_active = 0x7f020069;
        public static final int sign_in_btn_bg = 0x7f02006a;
        public static final int sign_in_btn_disabled = 0x7f02006b;
        public static final int sign_in_btn_ing = 0x7f02006c;
        public static final int sign_in_input_bg = 0x7f02006d;
        public static final int sign_in_logo = 0x7f02006e;
        public static final int simditor_menu_txt = 0x7f02006f;
        public static final int simditor_toolbar_bg = 0x7f020070;
        public static final int titlebar_btn_back = 0x7f020071;
        public static final int titlebar_btn_back_active = 0x7f020072;
        public static final int titlebar_btn_back_normal = 0x7f020073;
        public static final int titlebar_btn_back_white = 0x7f020074;
        public static final int titlebar_btn_back_white_active = 0x7f020075;
        public static final int titlebar_btn_back_white_normal = 0x7f020076;
        public static final int titlebar_btn_checkmark = 0x7f020077;
        public static final int titlebar_btn_checkmark_active = 0x7f020078;
        public static final int titlebar_btn_checkmark_disabled = 0x7f020079;
        public static final int titlebar_btn_checkmark_normal = 0x7f02007a;
        public static final int titlebar_btn_menu = 0x7f02007b;
        public static final int titlebar_btn_menu_active = 0x7f02007c;
        public static final int titlebar_btn_menu_normal = 0x7f02007d;
        public static final int titlebar_btn_menu_with_reddot = 0x7f02007e;
        public static final int titlebar_btn_menu_with_reddot_active = 0x7f02007f;
        public static final int titlebar_btn_menu_with_reddot_normal = 0x7f020080;
        public static final int titlebar_btn_save_as = 0x7f020081;
        public static final int titlebar_btn_save_as_active = 0x7f020082;
        public static final int titlebar_btn_save_as_normal = 0x7f020083;
        public static final int toast_ic_doing = 0x7f020084;
        public static final int toast_ic_failed = 0x7f020085;
        public static final int toast_ic_success = 0x7f020086;
        public static final int todo_widget = 0x7f020087;
        /** Umeng drawables */
        public static final int umeng_common_gradient_green = 0x7f020088;
        public static final int umeng_common_gradient_orange = 0x7f020089;
        public static final int umeng_common_gradient_red = 0x7f02008a;
        public static final int umeng_update_btn_check_off_focused_holo_light = 0x7f02008b;
        public static final int umeng_update_btn_check_off_holo_light = 0x7f02008c;
        public static final int umeng_update_btn_check_off_pressed_holo_light = 0x7f02008d;
        public static final int umeng_update_btn_check_on_focused_holo_light = 0x7f02008e;
        public static final int umeng_update_btn_check_on_holo_light = 0x7f02008f;
        public static final int umeng_update_btn_check_on_pressed_holo_light = 0x7f020090;
        public static final int umeng_update_button_cancel_bg_focused = 0x7f020091;
        public static final int umeng_update_button_cancel_bg_normal = 0x7f020092;
        public static final int umeng_update_button_cancel_bg_selector = 0x7f020093;
        public static final int umeng_update_button_cancel_bg_tap = 0x7f020094;
        public static final int umeng_update_button_check_selector = 0x7f020095;
        public static final int umeng_update_button_close_bg_selector = 0x7f020096;
        public static final int umeng_update_button_ok_bg_focused = 0x7f020097;
        public static final int umeng_update_button_ok_bg_normal = 0x7f020098;
        public static final int umeng_update_button_ok_bg_selector = 0x7f020099;
        public static final int umeng_update_button_ok_bg_tap = 0x7f02009a;
        public static final int umeng_update_close_bg_normal = 0x7f02009b;
        public static final int umeng_update_close_bg_tap = 0x7f02009c;
        public static final int umeng_update_dialog_bg = 0x7f02009d;
        public static final int umeng_update_title_bg = 0x7f02009e;
        public static final int umeng_update_wifi_disable = 0x7f02009f;
        public static final int widget_checkbox_done = 0x7f0200a0;
        public static final int widget_checkbox_new = 0x7f0200a1;
    }

    public static final class id {
        public static final int RelativeLayout1 = 0x7f0b0040;
        public static final int ampm_hitspace = 0x7f0b0075;
        public static final int ampm_label = 0x7f0b0076;
        public static final int animator = 0x7f0b0034;
        public static final int auto_listview = 0x7f0b0027;
        public static final int avatar = 0x7f0b005e;
        public static final int avatar_bg = 0x7f0b005d;
        public static final int borderBottom = 0x7f0b0037;
        public static final int both = 0x7f0b0008;
        public static final int bottom_toast_layout_root = 0x7f0b0029;
        public static final int btnCal = 0x7f0b006c;
        public static final int btnNotifications = 0x7f0b0068;
        public static final int btnProgresses = 0x7f0b0065;
        public static final int btnProjects = 0x7f0b0067;
        public static final int btnSearch = 0x7f0b006a;
        public static final int btnSettings = 0x7f0b0028;
        public static final int btn_select_all = 0x7f0b005c;
        public static final int button1 = 0x7f0b0018;
        public static final int button2 = 0x7f0b0019;
        public static final int button3 = 0x7f0b0061;
        public static final int center_view = 0x7f0b0070;
        public static final int checkBox1 = 0x7f0b004b;
        public static final int clock = 0x7f0b0059;
        public static final int controlMask = 0x7f0b0095;
        public static final int date = 0x7f0b005a;
        public static final int date_picker_day = 0x7f0b0032;
        public static final int date_picker_header = 0x7f0b002e;
        public static final int date_picker_month = 0x7f0b0031;
        public static final int date_picker_month_and_day = 0x7f0b0030;
        public static final int date_picker_year = 0x7f0b0033;
        public static final int day_picker_selected_date_layout = 0x7f0b002f;
        public static final int disabled = 0x7f0b0005;
        public static final int done = 0x7f0b002d;
        public static final int done_button = 0x7f0b007b;
        public static final int editText1 = 0x7f0b004c;
        public static final int email = 0x7f0b0014;
        public static final int fakeBorder = 0x7f0b0048;
        public static final int fakeMenuMask = 0x7f0b0046;
        public static final int fake_action_bar_frame = 0x7f0b004a;
        public static final int fake_actionbar = 0x7f0b0083;
        public static final int filename = 0x7f0b003d;
        public static final int fl_inner = 0x7f0b004e;
        public static final int flip = 0x7f0b000d;
        public static final int footer_layout_root = 0x7f0b001f;
        public static final int fullscreen = 0x7f0b0003;
        public static final int gridview = 0x7f0b000e;
        public static final int header_layout_root = 0x7f0b0020;
        public static final int host = 0x7f0b0013;
        public static final int hour_space = 0x7f0b0071;
        public static final int hours = 0x7f0b0072;
        public static final int image = 0x7f0b003e;
        public static final int imageButton1 = 0x7f0b004d;
        public static final int imageView = 0x7f0b0011;
        public static final int imageView1 = 0x7f0b0041;
        public static final int left = 0x7f0b0000;
        public static final int line = 0x7f0b007a;
        public static final int listView = 0x7f0b001e;
        public static final int listView1 = 0x7f0b0045;
        public static final int listView2 = 0x7f0b0047;
        public static final int list_item_new = 0x7f0b0057;
        public static final int loading = 0x7f0b003f;
        public static final int loadingMask = 0x7f0b0098;
        public static final int loading_text = 0x7f0b0099;
        public static final int login = 0x7f0b0016;
        public static final int login_form = 0x7f0b0012;
        public static final int manualOnly = 0x7f0b0009;
        public static final int margin = 0x7f0b0002;
        public static final int mask = 0x7f0b0039;
        public static final int menu_button = 0x7f0b0062;
        public static final int menu_frame = 0x7f0b002c;
        public static final int minutes = 0x7f0b0074;
        public static final int minutes_space = 0x7f0b0073;
        public static final int month_text_view = 0x7f0b009a;
        public static final int pager = 0x7f0b002b;
        public static final int password = 0x7f0b0015;
        public static final int progressBar1 = 0x7f0b0038;
        public static final int pullDownFromTop = 0x7f0b000a;
        public static final int pullFromEnd = 0x7f0b0007;
        public static final int pullFromStart = 0x7f0b0006;
        public static final int pullUpFromBottom = 0x7f0b000b;
        public static final int pull_to_refresh_image = 0x7f0b004f;
        public static final int pull_to_refresh_progress = 0x7f0b0050;
        public static final int pull_to_refresh_sub_text = 0x7f0b0052;
        public static final int pull_to_refresh_text = 0x7f0b0051;
        public static final int reset_password_button = 0x7f0b001d;
        public static final int reset_password_code = 0x7f0b001c;
        public static final int reset_password_info = 0x7f0b001b;
        public static final int reset_password_title = 0x7f0b001a;
        public static final int right = 0x7f0b0001;
        public static final int rotate = 0x7f0b000c;
        public static final int row_title = 0x7f0b0058;
        public static final int scrollview = 0x7f0b0010;
        public static final int searchbar_layout = 0x7f0b0053;
        public static final int selected_view = 0x7f0b0004;
        public static final int separator = 0x7f0b0022;
        public static final int sign_in_button = 0x7f0b0017;
        public static final int slidingmenumain = 0x7f0b006e;
        public static final int sp0 = 0x7f0b0064;
        public static final int sp1 = 0x7f0b0066;
        public static final int sp2 = 0x7f0b0063;
        public static final int sp3 = 0x7f0b0069;
        public static final int sp5 = 0x7f0b006b;
        public static final int sp6 = 0x7f0b006d;
        public static final int spv1 = 0x7f0b005f;
        public static final int spv2 = 0x7f0b0060;
        public static final int tap_to_configure = 0x7f0b0081;
        public static final int text = 0x7f0b002a;
        public static final int textView = 0x7f0b0021;
        public static final int textView1 = 0x7f0b0042;
        public static final int textView2 = 0x7f0b0043;
        public static final int textView3 = 0x7f0b0049;
        public static final int time = 0x7f0b005b;
        public static final int time_display = 0x7f0b006f;
        public static final int time_display_background = 0x7f0b0078;
        public static final int time_picker = 0x7f0b0079;
        public static final int time_picker_dialog = 0x7f0b0077;
        public static final int title = 0x7f0b0036;
        public static final int titlebar = 0x7f0b0054;
        public static final int titlebar_btn_back = 0x7f0b003b;
        public static final int titlebar_btn_cancel = 0x7f0b0055;
        public static final int titlebar_btn_done = 0x7f0b0056;
        public static final int titlebar_btn_left = 0x7f0b0035;
        public static final int titlebar_btn_more = 0x7f0b0044;
        public static final int titlebar_btn_right = 0x7f0b0084;
        public static final int titlebar_btn_save_as = 0x7f0b003c;
        public static final int toast_layout_root = 0x7f0b007c;
        public static final int todo_list = 0x7f0b0080;
        public static final int todo_widget_item = 0x7f0b0082;
        public static final int topbar = 0x7f0b003a;
        public static final int two_factor_auth_button = 0x7f0b0026;
        public static final int two_factor_auth_code = 0x7f0b0025;
        public static final int two_factor_auth_info = 0x7f0b0024;
        public static final int two_factor_auth_title = 0x7f0b0023;
        public static final int umeng_common_icon_view = 0x7f0b0085;
        public static final int umeng_common_notification = 0x7f0b0089;
        public static final int umeng_common_notification_controller = 0x7f0b0086;
        public static final int umeng_common_progress_bar = 0x7f0b008c;
        public static final int umeng_common_progress_text = 0x7f0b008b;
        public static final int umeng_common_rich_notification_cancel = 0x7f0b0088;
        public static final int umeng_common_rich_notification_continue = 0x7f0b0087;
        public static final int umeng_common_title = 0x7f0b008a;
        public static final int umeng_update_content = 0x7f0b008f;
        public static final int umeng_update_id_cancel = 0x7f0b0092;
        public static final int umeng_update_id_check = 0x7f0b0090;
        public static final int umeng_update_id_close = 0x7f0b008e;
        public static final int umeng_update_id_ignore = 0x7f0b0093;
        public static final int umeng_update_id_ok = 0x7f0b0091;
        public static final int umeng_update_wifi_indicator = 0x7f0b008d;
        public static final int videoView1 = 0x7f0b0094;
        public static final int viewstub = 0x7f0b0096;
        public static final int webView = 0x7f0b0097;
        public static final int webview = 0x7f0b000f;
        public static final int widget_bar = 0x7f0b007d;
        public static final int widget_icon = 0x7f0b007e;
        public static final int widget_title = 0x7f0b007f;
    }

    public static final class layout {
        public static final int activity_custom_host_login = 0x7f030000;
        public static final int activity_login = 0x7f030001;
        public static final int activity_reset_password = 0x7f030002;
        public static final int activity_splash = 0x7f030003;
        public static final int activity_teams = 0x7f030004;
        public static final int activity_teams_footer = 0x7f030005;
        public static final int activity_teams_header = 0x7f030006;
        public static final int activity_teams_li = 0x7f030007;
        public static final int activity_two_factor_auth = 0x7f030008;
        public static final int auto_sliding_menu_fragment = 0x7f030009;
        public static final int bottom_toast = 0x7f03000a;
        public static final int container_content_frame = 0x7f03000b;
        public static final int container_menu_frame = 0x7f03000c;
        public static final int date_picker_dialog = 0x7f03000d;
        public static final int date_picker_done_button = 0x7f03000e;
        public static final int date_picker_header_view = 0x7f03000f;
        public static final int date_picker_selected_date = 0x7f030010;
        public static final int date_picker_view_animator = 0x7f030011;
        public static final int fake_action_bar = 0x7f030012;
        public static final int image_activity = 0x7f030013;
        public static final int image_activity_pager_item = 0x7f030014;
        public static final int loading_footer = 0x7f030015;
        public static final int me_mail_attachment_li = 0x7f030016;
        public static final int me_mail_detail_fragment = 0x7f030017;
        public static final int me_mail_detail_li = 0x7f030018;
        public static final int me_mails_fragment = 0x7f030019;
        public static final int me_mails_li = 0x7f03001a;
        public static final int me_stars_fragment = 0x7f03001b;
        public static final int me_stars_li = 0x7f03001c;
        public static final int me_todos_fragment = 0x7f03001d;
        public static final int me_todos_li = 0x7f03001e;
        public static final int mobile_search_fragment = 0x7f03001f;
        public static final int padding_fragment = 0x7f030020;
        public static final int pull_to_refresh_header_horizontal = 0x7f030021;
        public static final int pull_to_refresh_header_vertical = 0x7f030022;
        public static final int search_bar = 0x7f030023;
        public static final int search_fragment = 0x7f030024;
        public static final int search_result_li = 0x7f030025;
        public static final int select_activity = 0x7f030026;
        public static final int select_activity_li = 0x7f030027;
        public static final int select_activity_li_new = 0x7f030028;
        public static final int select_activity_section = 0x7f030029;
        public static final int select_data_time_fragment = 0x7f03002a;
        public static final int select_listview_header = 0x7f03002b;
        public static final int select_todolist_footer = 0x7f03002c;
        public static final int slide_menu_header = 0x7f03002d;
        public static final int slide_menu_item = 0x7f03002e;
        public static final int sliding_menu = 0x7f03002f;
        public static final int sliding_menu_sp_horizontal = 0x7f030030;
        public static final int sliding_menu_sp_vertical = 0x7f030031;
        public static final int slidingmenumain = 0x7f030032;
        public static final int time_header_label = 0x7f030033;
        public static final int time_picker_dialog = 0x7f030034;
        public static final int toast = 0x7f030035;
        public static final int todo_widget = 0x7f030036;
        public static final int todo_widget_li = 0x7f030037;
        public static final int tower_action_bar = 0x7f030038;
        public static final int umeng_common_download_notification = 0x7f030039;
        public static final int umeng_update_dialog = 0x7f03003a;
        public static final int video_preview_activity = 0x7f03003b;
        public static final int webview_page_fragment_titlebar_extra_buttons = 0x7f03003c;
        public static final int widget_loading = 0x7f03003d;
        public static final int year_label_text_view = 0x7f03003e;
    }

    public static final class raw {
        public static final int config_dev = 0x7f060000;
        public static final int config_production = 0x7f060001;
        public static final int config_sample = 0x7f060002;
        public static final int menus = 0x7f060003;
        public static final int notification = 0x7f060004;
    }

    public static final class string {
        public static final int UMAppUpdate = 0x7f0800ab;
        public static final int UMBreak_Network = 0x7f0800a3;
        public static final int UMDialog_InstallAPK = 0x7f0800af;
        public static final int UMGprsCondition = 0x7f0800a9;
        public static final int UMIgnore = 0x7f0800ad;
        public static final int UMNewVersion = 0x7f0800a5;
        public static final int UMNotNow = 0x7f0800ac;
        public static final int UMTargetSize = 0x7f0800a8;
        public static final int UMToast_IsUpdating = 0x7f0800ae;
        public static final int UMUpdateCheck = 0x7f0800b0;
        public static final int UMUpdateContent = 0x7f0800a6;
        public static final int UMUpdateNow = 0x7f0800aa;
        public static final int UMUpdateSize = 0x7f0800a7;
        public static final int UMUpdateTitle = 0x7f0800a4;
        public static final int action_forgot_password = 0x7f08008c;
        public static final int action_settings = 0x7f080022;
        public static final int action_sign_in = 0x7f08008b;
        public static final int ampm_circle_radius_multiplier = 0x7f080003;
        public static final int app_name = 0x7f080020;
        public static final int app_name_dev = 0x7f080021;
        public static final int buffering = 0x7f080049;
        public static final int choose_upload = 0x7f080042;
        public static final int circle_radius_multiplier = 0x7f080000;
        public static final int circle_radius_multiplier_24HourMode = 0x7f080001;
        public static final int comment_subject = 0x7f080064;
        public static final int confirm_deleting = 0x7f080065;
        public static final int day_of_week_label_typeface = 0x7f080019;
        public static final int day_picker_description = 0x7f08000f;
        public static final int delete = 0x7f080066;
        public static final int deleted_key = 0x7f080014;
        public static final int deleted_successfully = 0x7f080068;
        public static final int document = 0x7f08005c;
        public static final int done_label = 0x7f08000a;
        public static final int download = 0x7f080047;
        public static final int error_500 = 0x7f080028;
        public static final int error_client = 0x7f080029;
        public static final int error_code_required = 0x7f080076;
        public static final int error_connection = 0x7f08002b;
        public static final int error_decoding_image = 0x7f08002e;
        public static final int error_disable_downloadmanager = 0x7f08002f;
        public static final int error_email_required = 0x7f080092;
        public static final int error_incorrect_password = 0x7f080091;
        public static final int error_invalid_email = 0x7f08008f;
        public static final int error_invalid_password = 0x7f080090;
        public static final int error_no_app_for_mime = 0x7f080044;
        public static final int error_no_connection = 0x7f08002c;
        public static final int error_out_of_memory = 0x7f08002d;
        public static final int error_password_required = 0x7f080093;
        public static final int error_server = 0x7f08002a;
        public static final int error_unknown = 0x7f080027;
        public static final int event = 0x7f08005d;
        public static final int hello_world = 0x7f080023;
        public static final int hour_picker_description = 0x7f08000b;
        public static final int item_is_selected = 0x7f080013;
        public static final int later_on = 0x7f080055;
        public static final int lipsum = 0x7f080057;
        public static final int loading = 0x7f080045;
        public static final int login_progress_signing_in = 0x7f08008d;
        public static final int mail_subject_and_sender = 0x7f080056;
        public static final int mark_as_read = 0x7f080046;
        public static final int me_mails_empty = 0x7f080060;
        public static final int me_star_items_empty = 0x7f08005f;
        public static final int me_todos_empty = 0x7f08005e;
        public static final int media_player_error = 0x7f08004f;
        public static final int media_player_error_format = 0x7f08004d;
        public static final int media_player_error_io = 0x7f08004c;
        public static final int media_player_error_timed_out = 0x7f08004e;
        public static final int message = 0x7f080059;
        public static final int minute_picker_description = 0x7f08000c;
        public static final int move = 0x7f080067;
        public static final int move_failed = 0x7f08006c;
        public static final int moving = 0x7f08006b;
        public static final int notification_inbox_title = 0x7f080084;
        public static final int notification_new_version_available_text = 0x7f08003f;
        public static final int notification_new_version_available_title = 0x7f08003e;
        public static final int notification_new_version_downloaded_text = 0x7f080041;
        public static final int notification_new_version_downloaded_title = 0x7f080040;
        public static final int notification_task_fliter = 0x7f080083;
        public static final int numbers_radius_multiplier_inner = 0x7f080005;
        public static final int numbers_radius_multiplier_normal = 0x7f080004;
        public static final int numbers_radius_multiplier_outer = 0x7f080006;
        public static final int play = 0x7f080048;
        public static final int played = 0x7f08004b;
        public static final int playing = 0x7f08004a;
        public static final int prompt_email = 0x7f080088;
        public static final int prompt_host = 0x7f08008a;
        public static final int prompt_password = 0x7f080089;
        public static final int pull_to_refresh_from_bottom_pull_label = 0x7f08001d;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f08001f;
        public static final int pull_to_refresh_from_bottom_release_label = 0x7f08001e;
        public static final int pull_to_refresh_pull_label = 0x7f08001a;
        public static final int pull_to_refresh_refreshing_label = 0x7f08001c;
        public static final int pull_to_refresh_release_label = 0x7f08001b;
        public static final int radial_numbers_typeface = 0x7f080017;
        public static final int reset_password = 0x7f08007b;
        public static final int reset_password_authing = 0x7f08007c;
        public static final int reset_password_error_code_required = 0x7f08007d;
        public static final int reset_password_failed = 0x7f08007a;
        public static final int reset_password_hint = 0x7f080079;
        public static final int reset_password_info = 0x7f080078;
        public static final int reset_password_title = 0x7f080077;
        public static final int sans_serif = 0x7f080018;
        public static final int save_failed = 0x7f08003c;
        public static final int save_success = 0x7f08003b;
        public static final int saving = 0x7f08003a;
        public static final int search_empty = 0x7f080063;
        public static final int search_hint = 0x7f080061;
        public static final int select_activity_chooser = 0x7f080085;
        public static final int select_all = 0x7f080086;
        public static final int select_date_time_dialog_title = 0x7f080087;
        public static final int select_day = 0x7f080011;
        public static final int select_hours = 0x7f08000d;
        public static final int select_minutes = 0x7f08000e;
        public static final int select_project_empty = 0x7f08006a;
        public static final int select_year = 0x7f080012;
        public static final int selection_radius_multiplier = 0x7f080002;
        public static final int sign_in_success = 0x7f08008e;
        public static final int text_size_multiplier_inner = 0x7f080008;
        public static final int text_size_multiplier_normal = 0x7f080007;
        public static final int text_size_multiplier_outer = 0x7f080009;
        public static final int this_week = 0x7f080054;
        public static final int time_placeholder = 0x7f080015;
        public static final int time_separator = 0x7f080016;
        public static final int title_activity_custom_host_login = 0x7f08006f;
        public static final int title_activity_image = 0x7f080038;
        public static final int title_activity_login = 0x7f080025;
        public static final int title_activity_search = 0x7f080062;
        public static final int title_activity_select = 0x7f08003d;
        public static final int title_activity_select_project = 0x7f080069;
        public static final int title_activity_splash = 0x7f080024;
        public static final int title_activity_teams = 0x7f080026;
        public static final int title_activity_video_preview = 0x7f080050;
        public static final int title_feedback = 0x7f080039;
        public static final int title_fragment_calendar = 0x7f080037;
        public static final int title_fragment_me_mails = 0x7f080032;
        public static final int title_fragment_me_stars = 0x7f080031;
        public static final int title_fragment_me_todos = 0x7f080030;
        public static final int title_fragment_notifications = 0x7f080035;
        public static final int title_fragment_progresses = 0x7f080033;
        public static final int title_fragment_projects = 0x7f080034;
        public static final int title_fragment_settings = 0x7f080036;
        public static final int today = 0x7f080052;
        public static final int todo = 0x7f080058;
        public static final int todo_delayed = 0x7f080051;
        public static final int todo_widget_title = 0x7f080080;
        public static final int todo_widget_today_no_todos = 0x7f080081;
        public static final int todolist = 0x7f08005a;
        public static final int tomorrow = 0x7f080053;
        public static final int two_factor_auth = 0x7f080074;
        public static final int two_factor_auth_failed = 0x7f080073;
        public static final int two_factor_auth_hint = 0x7f080072;
        public static final int two_factor_auth_info = 0x7f080071;
        public static final int two_factor_auth_title = 0x7f080070;
        public static final int two_factor_authing = 0x7f080075;
        public static final int umeng_common_action_cancel = 0x7f080098;
        public static final int umeng_common_action_continue = 0x7f080097;
        public static final int umeng_common_action_info_exist = 0x7f080094;
        public static final int umeng_common_action_pause = 0x7f080096;
        public static final int umeng_common_download_failed = 0x7f08009e;
        public static final int umeng_common_download_finish = 0x7f08009f;
        public static final int umeng_common_download_notification_prefix = 0x7f080099;
        public static final int umeng_common_icon = 0x7f0800a2;
        public static final int umeng_common_info_interrupt = 0x7f080095;
        public static final int umeng_common_network_break_alert = 0x7f08009d;
        public static final int umeng_common_patch_finish = 0x7f0800a0;
        public static final int umeng_common_pause_notification_prefix = 0x7f08009a;
        public static final int umeng_common_silent_download_finish = 0x7f0800a1;
        public static final int umeng_common_start_download_notification = 0x7f08009b;
        public static final int umeng_common_start_patch_notification = 0x7f08009c;
        public static final int upload = 0x7f08005b;
        public static final int upload_failed_timeout = 0x7f08006e;
        public static final int uploading = 0x7f08006d;
        public static final int uploads_disabled = 0x7f080043;
        public static final int widget_loading = 0x7f08007f;
        public static final int widget_no_login = 0x7f080082;
        public static final int widget_todo_lable = 0x7f08007e;
        public static final int year_picker_description = 0x7f080010;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0a0003;
        public static final int AppTheme = 0x7f0a0006;
        public static final int ButtonBar = 0x7f0a000a;
        public static final int ButtonBarButton = 0x7f0a000b;
        public static final int EmptyListNote = 0x7f0a000f;
        public static final int FullscreenActionBarStyle = 0x7f0a0015;
        public static final int FullscreenTheme = 0x7f0a0009;
        public static final int LoginFormContainer = 0x7f0a0007;
        public static final int PullToRefreshText = 0x7f0a0008;
        public static final int SlidingMenuButton = 0x7f0a0010;
        public static final int TextAppearance_EditEvent_Spinner = 0x7f0a0012;
        public static final int TextAppearance_EditEvent_SpinnerButton = 0x7f0a0013;
        public static final int Theme_PopupMenu = 0x7f0a0014;
        public static final int TodoDueDate = 0x7f0a000d;
        public static final int TodoDueDateDelayed = 0x7f0a000e;
        public static final int TodoTag = 0x7f0a000c;
        public static final int ampm_label = 0x7f0a0001;
        public static final int day_of_week_label_condensed = 0x7f0a0002;
        public static final int done_button_light = 0x7f0a0005;
        public static final int drawer_listview = 0x7f0a0011;
        public static final int time_label = 0x7f0a0000;
        public static final int time_label_thin = 0x7f0a0004;
    }

    public static final class styleable {

        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 0x00000001;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0x00000000;


        public static final int[] ButtonBarContainerTheme = {
                R.attr.buttonBarStyle, R.attr.buttonBarButtonStyle
        };



        public static final int PullToRefresh_ptrAdapterViewBackground = 0x00000010;


        public static final int PullToRefresh_ptrAnimationStyle = 0x0000000c;

        public static final int PullToRefresh_ptrDrawable = 0x00000006;
        public static final int PullToRefresh_ptrDrawableBottom = 0x00000012;
        public static final int PullToRefresh_ptrDrawableEnd = 0x00000008;
        public static final int PullToRefresh_ptrDrawableStart = 0x00000007;
        public static final int PullToRefresh_ptrDrawableTop = 0x00000011;
        public static final int PullToRefresh_ptrHeaderBackground = 0x00000001;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 0x00000003;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 0x0000000a;
        public static final int PullToRefresh_ptrHeaderTextColor = 0x00000002;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 0x0000000e;
        public static final int PullToRefresh_ptrMode = 0x00000004;
        public static final int PullToRefresh_ptrOverScroll = 0x00000009;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0x00000000;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 0x0000000f;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 0x0000000d;
        public static final int PullToRefresh_ptrShowIndicator = 0x00000005;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 0x0000000b;



        public static final int[] PullToRefresh = {
                R.attr.ptrRefreshableViewBackground, R.attr.ptrHeaderBackground, R.attr.ptrHeaderTextColor,
                R.attr.ptrHeaderSubTextColor, R.attr.ptrMode, R.attr.ptrShowIndicator, R.attr.ptrDrawable,
                R.attr.ptrDrawableStart, R.attr.ptrDrawableEnd, R.attr.ptrOverScroll, R.attr.ptrHeaderTextAppearance,
                R.attr.ptrSubHeaderTextAppearance, R.attr.ptrAnimationStyle, R.attr.ptrScrollingWhileRefreshingEnabled,
                R.attr.ptrListViewExtrasEnabled, R.attr.ptrRotateDrawableWhilePulling, R.attr.ptrAdapterViewBackground,
                R.attr.ptrDrawableTop, R.attr.ptrDrawableBottom
        };

        public static final int RoundedImageView_border_color = 0x00000003;

        public static final int RoundedImageView_border_width = 0x00000002;

        public static final int RoundedImageView_corner_radius = 0x00000001;


        public static final int RoundedImageView_is_oval = 0x00000005;

        public static final int RoundedImageView_round_background = 0x00000004;

        public static final int RoundedImageView_android_scaleType = 0x00000000;



        public static final int[] RoundedImageView = {
                android.R.attr.scaleType, R.attr.corner_radius, R.attr.border_width, R.attr.border_color,
                R.attr.round_background, R.attr.is_oval
        };

        public static final int SlidingMenu_behindOffset = 0x00000003;

        public static final int SlidingMenu_behindScrollScale = 0x00000005;

        public static final int SlidingMenu_behindWidth = 0x00000004;

        public static final int SlidingMenu_fadeDegree = 0x0000000b;

        public static final int SlidingMenu_fadeEnabled = 0x0000000a;

        public static final int SlidingMenu_mode = 0x00000000;

        public static final int SlidingMenu_selectorDrawable = 0x0000000d;

        public static final int SlidingMenu_selectorEnabled = 0x0000000c;

        public static final int SlidingMenu_shadowDrawable = 0x00000008;

        public static final int SlidingMenu_shadowWidth = 0x00000009;

        public static final int SlidingMenu_touchModeAbove = 0x00000006;

        public static final int SlidingMenu_touchModeBehind = 0x00000007;

        public static final int SlidingMenu_viewAbove = 0x00000001;

        public static final int SlidingMenu_viewBehind = 0x00000002;


        public static final int[] SlidingMenu = {
                R.attr.mode, R.attr.viewAbove, R.attr.viewBehind, R.attr.behindOffset, R.attr.behindWidth,
                R.attr.behindScrollScale, R.attr.touchModeAbove, R.attr.touchModeBehind, R.attr.shadowDrawable,
                R.attr.shadowWidth, R.attr.fadeEnabled, R.attr.fadeDegree, R.attr.selectorEnabled,
                R.attr.selectorDrawable
        };
    }

    public static final class xml {
        public static final int todo_widget_info = 0x7f050000;
    }
}
