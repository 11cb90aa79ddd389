package com.jalbelia.appstore;

public final class R {

	public static final class attr {
		public static final int activeColor = 0x7f010001;

		public static final int activeType = 0x7f010008;

		public static final int back_off_color = 0x7f010014;

		public static final int back_on_color = 0x7f010013;

		public static final int back_thumb_color = 0x7f010015;

		public static final int buttonBackground = 0x7f01000d;

		public static final int centered = 0x7f010005;

		public static final int fadeOut = 0x7f010006;

		public static final int inactiveColor = 0x7f010002;

		public static final int inactiveType = 0x7f010007;

		public static final int layoutType = 0x7f010000;

		public static final int progressBackground = 0x7f01000e;

		public static final int progressDrawable = 0x7f01000f;

		public static final int radius = 0x7f010003;

		public static final int redAlarmVisibility = 0x7f010010;

		public static final int sidebuffer = 0x7f010016;

		public static final int snap = 0x7f010009;

		public static final int spacing = 0x7f010004;

		public static final int text = 0x7f01000a;

		public static final int textColor = 0x7f01000b;

		public static final int textSize = 0x7f01000c;

		public static final int thumb_height = 0x7f010011;

		public static final int thumb_stroke_width = 0x7f010012;

		public static final int timeSpan = 0x7f010017;
	}

	public static final class color {
		public static final int app_actionbar_background_color = 0x7f080000;

		public static final int app_background_color = 0x7f080001;

		public static final int app_desc_color = 0x7f080002;

		public static final int app_desc_text_color = 0x7f080003;

		public static final int app_detail_bg = 0x7f080004;

		public static final int app_detail_fontcolor_big = 0x7f080005;

		public static final int app_detail_fontcolor_little = 0x7f080006;

		public static final int app_detail_fontcolor_middle = 0x7f080007;

		public static final int app_detail_fontcolor_safe = 0x7f080008;

		public static final int app_manager_actionbar_background_color = 0x7f080009;

		public static final int app_name_color = 0x7f08000a;

		public static final int app_size_color = 0x7f08000b;

		public static final int bottom_button_background = 0x7f08000c;

		public static final int bottom_button_text_color = 0x7f08000d;

		public static final int classify_item_bg_color = 0x7f08000e;

		public static final int disblame_fontcolor_deep = 0x7f08000f;

		public static final int disblame_fontcolor_middle = 0x7f080010;

		public static final int disblame_fontcolor_shallow = 0x7f080011;

		public static final int divide_color = 0x7f080012;

		public static final int divider_color = 0x7f080013;

		public static final int doov_alert_dialog_bg_color = 0x7f080014;

		public static final int doov_alert_dialog_button_selected_color = 0x7f080015;

		public static final int doov_alert_dialog_button_text_color = 0x7f080016;

		public static final int explore_intro_text_color = 0x7f080017;

		public static final int explore_list_bg_color = 0x7f080018;

		public static final int explore_title_text_color = 0x7f080019;

		public static final int fastinstall_fontcolor_deep = 0x7f08001a;

		public static final int fastinstall_fontcolor_shallow = 0x7f08001b;

		public static final int fastinstall_jump = 0x7f08001c;

		public static final int fastinstall_view_color = 0x7f08001d;

		public static final int ignore_text_color = 0x7f08001e;

		public static final int list_background_color = 0x7f08001f;

		public static final int list_background_pressed_color = 0x7f080020;

		public static final int notification_bg_color = 0x7f080021;

		public static final int notification_desc_text_color = 0x7f080022;

		public static final int notification_title_text_color = 0x7f080023;

		public static final int primary_text_color = 0x7f080024;

		public static final int progress_background_color = 0x7f080025;

		public static final int progress_button_disable_text_color = 0x7f080026;

		public static final int progress_button_normal_text_color = 0x7f080027;

		public static final int progress_button_open_text_color = 0x7f080028;

		public static final int progress_color = 0x7f080029;

		public static final int progress_transparent_color = 0x7f08002a;

		public static final int report_fontcolor_deep = 0x7f08002b;

		public static final int report_fontcolor_shallow = 0x7f08002c;

		public static final int search_bg_color = 0x7f08002d;

		public static final int search_hint_text_color = 0x7f08002e;

		public static final int search_hotword1_text_color = 0x7f08002f;

		public static final int search_hotword2_text_color = 0x7f080030;

		public static final int search_hotword3_text_color = 0x7f080031;

		public static final int search_hotword4_text_color = 0x7f080032;

		public static final int search_hotword5_text_color = 0x7f080033;

		public static final int search_hotword6_text_color = 0x7f080034;

		public static final int search_hotword7_text_color = 0x7f080035;

		public static final int search_hotword8_text_color = 0x7f080036;

		public static final int search_hotword9_text_color = 0x7f080037;

		public static final int search_hotword_title_text_color = 0x7f080038;

		public static final int search_input_text_color = 0x7f080039;

		public static final int search_no_result_display_text_color = 0x7f08003a;

		public static final int search_suggest_word_text_color = 0x7f08003b;

		public static final int secondary_classify_color = 0x7f08003c;

		public static final int secondary_text_color = 0x7f08003d;

		public static final int setting_content_bg = 0x7f08003e;

		public static final int setting_content_desc = 0x7f08003f;

		public static final int setting_content_name = 0x7f080040;

		public static final int setting_title_bg = 0x7f080041;

		public static final int setting_title_color = 0x7f080042;

		public static final int tab_text_normal_color = 0x7f080043;

		public static final int tab_text_select_color = 0x7f080044;

		public static final int updat_fontcolor_bg = 0x7f080045;

		public static final int updat_fontcolor_deep = 0x7f080046;

		public static final int updat_fontcolor_shallow = 0x7f080047;

		public static final int user_text_color = 0x7f080048;

		public static final int welfare_day_num_color = 0x7f080049;

		public static final int welfare_desc_detail_text_color = 0x7f08004a;

		public static final int welfare_desc_title_text_color = 0x7f08004b;

		public static final int welfare_list_bg_color = 0x7f08004c;

		public static final int welfare_reminder_color = 0x7f08004d;

		public static final int welfare_title_text_color = 0x7f08004e;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060011;

		public static final int activity_vertical_margin = 0x7f060012;

		public static final int app_delete_height = 0x7f060013;

		public static final int app_delete_width = 0x7f060014;

		public static final int app_desc_text_size = 0x7f060015;

		public static final int app_detail_arrow_margin_right = 0x7f060016;

		public static final int app_detail_bottom_margin_top = 0x7f060017;

		public static final int app_detail_button_star_margin = 0x7f060018;

		public static final int app_detail_classify_title_margin = 0x7f060019;

		public static final int app_detail_classify_version = 0x7f06001a;

		public static final int app_detail_des_content_margin_top = 0x7f06001b;

		public static final int app_detail_des_padding_top = 0x7f06001c;

		public static final int app_detail_fontsize_big = 0x7f06001d;

		public static final int app_detail_fontsize_litle = 0x7f06001e;

		public static final int app_detail_fontsize_middle = 0x7f06001f;

		public static final int app_detail_middle_margin = 0x7f060020;

		public static final int app_detail_pic_classify_margin = 0x7f060021;

		public static final int app_detail_preview_height = 0x7f060022;

		public static final int app_detail_preview_top = 0x7f060023;

		public static final int app_detail_preview_width = 0x7f060024;

		public static final int app_detail_title_appSize = 0x7f060025;

		public static final int app_detail_title_appsafe = 0x7f060026;

		public static final int app_detail_title_margin = 0x7f060027;

		public static final int app_detail_title_name = 0x7f060028;

		public static final int app_detail_title_padding = 0x7f060029;

		public static final int app_detail_title_pic_margin = 0x7f06002a;

		public static final int app_detail_title_ratingBar_margin = 0x7f06002b;

		public static final int app_detail_title_safe_margin = 0x7f06002c;

		public static final int app_detail_version_report = 0x7f06002d;

		public static final int app_icon_height = 0x7f06002e;

		public static final int app_icon_margin_left = 0x7f06002f;

		public static final int app_icon_margin_right = 0x7f060030;

		public static final int app_icon_width = 0x7f060031;

		public static final int app_info_view_margin = 0x7f060032;

		public static final int app_name_text_size = 0x7f060033;

		public static final int app_name_text_width = 0x7f060034;

		public static final int app_notify_icon_height = 0x7f060035;

		public static final int app_notify_icon_width = 0x7f060036;

		public static final int banner_gridview_margin_l_r = 0x7f060037;

		public static final int banner_gridview_margin_t_b = 0x7f060038;

		public static final int banner_gridview_spacing = 0x7f060039;

		public static final int banner_height = 0x7f06003a;

		public static final int banner_item_bg_height = 0x7f060000;

		public static final int banner_item_bg_width = 0x7f06003b;

		public static final int bottom_button_layout_height = 0x7f06003c;

		public static final int bottom_button_text_size = 0x7f06003d;

		public static final int boutique_classify_text_size = 0x7f06003e;

		public static final int classify_divide_height = 0x7f06003f;

		public static final int classify_list_item_height = 0x7f060040;

		public static final int classify_list_margin_top = 0x7f060041;

		public static final int corner_radius = 0x7f060042;

		public static final int divide_height = 0x7f060043;

		public static final int doov_alert_dialog_button_height = 0x7f060044;

		public static final int doov_alert_dialog_button_text_size = 0x7f060045;

		public static final int doov_alert_dialog_button_width = 0x7f060046;

		public static final int doov_alert_dialog_margin_bottom = 0x7f060047;

		public static final int download_manager_layout_width = 0x7f060048;

		public static final int download_manager_margin_left = 0x7f060049;

		public static final int download_manager_margin_right = 0x7f06004a;

		public static final int download_manager_width = 0x7f06004b;

		public static final int explore_app_item_height = 0x7f06004c;

		public static final int explore_app_item_width = 0x7f06004d;

		public static final int explore_app_list_margin_top = 0x7f06004e;

		public static final int explore_app_margin_right = 0x7f060001;

		public static final int explore_app_name_height = 0x7f06004f;

		public static final int explore_app_name_margin_top = 0x7f060050;

		public static final int explore_app_name_width = 0x7f060051;

		public static final int explore_button_height = 0x7f060052;

		public static final int explore_button_margin_bottom = 0x7f060053;

		public static final int explore_button_margin_top = 0x7f060054;

		public static final int explore_button_width = 0x7f060055;

		public static final int explore_intro_margin_bottom = 0x7f060056;

		public static final int explore_intro_margin_top = 0x7f060057;

		public static final int explore_intro_text_size = 0x7f060058;

		public static final int explore_list_divider = 0x7f060059;

		public static final int explore_list_padding_left = 0x7f06005a;

		public static final int explore_list_padding_right = 0x7f06005b;

		public static final int explore_list_padding_top = 0x7f06005c;

		public static final int explore_poster_height = 0x7f060002;

		public static final int explore_poster_width = 0x7f060003;

		public static final int explore_title_margin_top = 0x7f06005d;

		public static final int explore_title_padding = 0x7f06005e;

		public static final int explore_title_size = 0x7f06005f;

		public static final int fastinstall_app_icon_size = 0x7f060060;

		public static final int fastinstall_bottom_bg_height = 0x7f060061;

		public static final int fastinstall_bottom_button_fontsize = 0x7f060062;

		public static final int fastinstall_fontsize_big = 0x7f060063;

		public static final int fastinstall_fontsize_littie = 0x7f060064;

		public static final int fastinstall_fontsize_middle = 0x7f060065;

		public static final int fastinstall_gridview_horizontal_margin = 0x7f060066;

		public static final int fastinstall_gridview_padding_left = 0x7f060067;

		public static final int fastinstall_gridview_padding_right = 0x7f060068;

		public static final int fastinstall_gridview_padding_top = 0x7f060069;

		public static final int fastinstall_gridview_title_padding = 0x7f06006a;

		public static final int fastinstall_gridview_vertical_margin = 0x7f06006b;

		public static final int fastinstall_jump_margin_right = 0x7f06006c;

		public static final int fastinstall_jump_margin_top = 0x7f06006d;

		public static final int fastinstall_title_jump_margin_top = 0x7f06006e;

		public static final int install_button_height = 0x7f06006f;

		public static final int install_button_width = 0x7f060070;

		public static final int item_height = 0x7f060071;

		public static final int layer_padding = 0x7f060072;

		public static final int list_item_margin_bottom = 0x7f060073;

		public static final int list_item_margin_left = 0x7f060074;

		public static final int list_item_margin_right = 0x7f060075;

		public static final int list_item_margin_top = 0x7f060076;

		public static final int manager_app_tab_height = 0x7f060077;

		public static final int manager_app_user_height = 0x7f060078;

		public static final int mb_total_text_size = 0x7f060079;

		public static final int name_to_title = 0x7f06007a;

		public static final int notification_button_margin_right = 0x7f06007b;

		public static final int notification_desc_text_size = 0x7f06007c;

		public static final int notification_icon_height = 0x7f06007d;

		public static final int notification_icon_margin_left = 0x7f06007e;

		public static final int notification_icon_margin_right = 0x7f06007f;

		public static final int notification_icon_width = 0x7f060080;

		public static final int notification_margin_right = 0x7f060081;

		public static final int notification_poster_height = 0x7f060082;

		public static final int notification_poster_width = 0x7f060083;

		public static final int notification_small_icon_height = 0x7f060084;

		public static final int notification_small_icon_margin_right = 0x7f060085;

		public static final int notification_small_icon_width = 0x7f060086;

		public static final int notification_title_margin_bottom = 0x7f060087;

		public static final int notification_title_margin_right = 0x7f060088;

		public static final int notification_title_margin_top = 0x7f060089;

		public static final int notification_title_text_size = 0x7f06008a;

		public static final int notification_title_width = 0x7f06008b;

		public static final int notification_title_width_with_button = 0x7f06008c;

		public static final int nv_horizontal_scrollview_height = 0x7f06008d;

		public static final int onekey_button_height = 0x7f06008e;

		public static final int onekey_button_width = 0x7f06008f;

		public static final int onekey_text_size = 0x7f060090;

		public static final int progress_button_height = 0x7f060091;

		public static final int progress_button_text_size = 0x7f060092;

		public static final int progress_button_width = 0x7f060093;

		public static final int progress_height = 0x7f060094;

		public static final int red_tip_view_circle = 0x7f060095;

		public static final int red_tip_view_height = 0x7f060096;

		public static final int red_tip_view_text_size = 0x7f060097;

		public static final int red_tip_view_width = 0x7f060098;

		public static final int red_tip_view_y_offset = 0x7f060099;

		public static final int refresh_button_width = 0x7f06009a;

		public static final int report_submit_width = 0x7f06009b;

		public static final int report_textsize_big = 0x7f06009c;

		public static final int report_textsize_small = 0x7f06009d;

		public static final int rl_list_height_notitle = 0x7f06009e;

		public static final int rl_list_height_title = 0x7f06009f;

		public static final int rl_list_margin_left = 0x7f0600a0;

		public static final int search_app_icon_margin_bottom = 0x7f0600a1;

		public static final int search_app_icon_margin_top = 0x7f0600a2;

		public static final int search_app_layout_height = 0x7f0600a3;

		public static final int search_app_layout_padding_left = 0x7f0600a4;

		public static final int search_app_layout_padding_right = 0x7f0600a5;

		public static final int search_app_size_margin_top = 0x7f0600a6;

		public static final int search_box_height = 0x7f060004;

		public static final int search_box_margin_left = 0x7f060005;

		public static final int search_box_width = 0x7f060006;

		public static final int search_delete_button_margin_right = 0x7f0600a7;

		public static final int search_delete_button_padding = 0x7f060007;

		public static final int search_delete_button_width = 0x7f060008;

		public static final int search_hotword_gridview_margin = 0x7f0600a8;

		public static final int search_hotword_height = 0x7f0600a9;

		public static final int search_hotword_margin = 0x7f0600aa;

		public static final int search_hotword_text_size = 0x7f0600ab;

		public static final int search_hotword_title_height = 0x7f0600ac;

		public static final int search_hotword_title_margin_left = 0x7f060009;

		public static final int search_hotword_title_margin_top = 0x7f0600ad;

		public static final int search_hotword_title_text_size = 0x7f0600ae;

		public static final int search_hotword_width = 0x7f06000a;

		public static final int search_input_box_margin_bottom = 0x7f0600af;

		public static final int search_input_box_margin_left = 0x7f06000b;

		public static final int search_input_box_margin_right = 0x7f0600b0;

		public static final int search_input_box_margin_top = 0x7f0600b1;

		public static final int search_input_box_padding_left = 0x7f0600b2;

		public static final int search_input_box_padding_right = 0x7f0600b3;

		public static final int search_input_text_size = 0x7f0600b4;

		public static final int search_input_text_width = 0x7f06000c;

		public static final int search_no_result_display_padding_left = 0x7f0600b5;

		public static final int search_no_result_display_padding_top = 0x7f0600b6;

		public static final int search_no_result_display_text_size = 0x7f0600b7;

		public static final int search_suggest_word_height = 0x7f0600b8;

		public static final int search_suggest_word_padding_left = 0x7f0600b9;

		public static final int search_suggest_word_padding_right = 0x7f0600ba;

		public static final int search_suggest_word_text_size = 0x7f0600bb;

		public static final int secondary_classify_text_size = 0x7f0600bc;

		public static final int secondary_tab_height = 0x7f0600bd;

		public static final int secondary_tab_margin_bottom = 0x7f0600be;

		public static final int secondary_tab_margin_left = 0x7f0600bf;

		public static final int secondary_tab_margin_right = 0x7f0600c0;

		public static final int secondary_tab_margin_top = 0x7f0600c1;

		public static final int secondary_tab_text_size = 0x7f0600c2;

		public static final int setting_image_margin_right = 0x7f0600c3;

		public static final int setting_line = 0x7f0600c4;

		public static final int setting_margin_left = 0x7f0600c5;

		public static final int setting_switch_margin_right = 0x7f0600c6;

		public static final int setting_text_des = 0x7f0600c7;

		public static final int setting_text_name = 0x7f0600c8;

		public static final int setting_text_title = 0x7f0600c9;

		public static final int special_item_height = 0x7f0600ca;

		public static final int tab_height = 0x7f0600cb;

		public static final int tab_text_margin_top = 0x7f0600cc;

		public static final int tab_text_size = 0x7f0600cd;

		public static final int title_text_img_margin_size = 0x7f0600ce;

		public static final int title_text_size = 0x7f0600cf;

		public static final int update_app_list_margin_bottom = 0x7f0600d0;

		public static final int update_app_list_margin_left = 0x7f0600d1;

		public static final int update_app_list_margin_right = 0x7f0600d2;

		public static final int update_app_list_margin_top = 0x7f0600d3;

		public static final int update_fontsize_big = 0x7f0600d4;

		public static final int update_fontsize_middle = 0x7f0600d5;

		public static final int update_fontsize_small = 0x7f0600d6;

		public static final int update_text_margin_bottom = 0x7f0600d7;

		public static final int update_text_margin_left = 0x7f0600d8;

		public static final int update_text_margin_right = 0x7f0600d9;

		public static final int update_text_margin_top_high = 0x7f0600da;

		public static final int update_text_margin_top_low = 0x7f0600db;

		public static final int update_text_padding_bottom = 0x7f0600dc;

		public static final int user_text_size = 0x7f0600dd;

		public static final int welfare_app_icon_margin = 0x7f0600de;

		public static final int welfare_app_item_height = 0x7f0600df;

		public static final int welfare_day_num_text_size = 0x7f0600e0;

		public static final int welfare_desc_detail_margin_top = 0x7f0600e1;

		public static final int welfare_desc_detail_text_size = 0x7f0600e2;

		public static final int welfare_desc_margin_end = 0x7f0600e3;

		public static final int welfare_desc_title_margin_top = 0x7f0600e4;

		public static final int welfare_desc_title_text_size = 0x7f0600e5;

		public static final int welfare_detail_poster_height = 0x7f06000d;

		public static final int welfare_detail_poster_margin_top = 0x7f0600e6;

		public static final int welfare_detail_poster_width = 0x7f06000e;

		public static final int welfare_download_button_margin_right = 0x7f0600e7;

		public static final int welfare_download_button_margin_top = 0x7f0600e8;

		public static final int welfare_list_divider_height = 0x7f0600e9;

		public static final int welfare_list_padding_left = 0x7f0600ea;

		public static final int welfare_list_padding_right = 0x7f0600eb;

		public static final int welfare_list_padding_top = 0x7f0600ec;

		public static final int welfare_poster_height = 0x7f06000f;

		public static final int welfare_poster_width = 0x7f060010;

		public static final int welfare_reminder_margin_top = 0x7f0600ed;

		public static final int welfare_reminder_text_size = 0x7f0600ee;

		public static final int welfare_slogan_height = 0x7f0600ef;

		public static final int welfare_slogan_margin_bottom = 0x7f0600f0;

		public static final int welfare_slogan_margin_left = 0x7f0600f1;

		public static final int welfare_slogan_margin_right = 0x7f0600f2;

		public static final int welfare_slogan_margin_top = 0x7f0600f3;

		public static final int welfare_slogan_text_size = 0x7f0600f4;
	}

	public static final class drawable {
		public static final int activite = 0x7f020000;

		public static final int add_image = 0x7f020001;

		public static final int add_image_button = 0x7f020002;

		public static final int add_image_pressed = 0x7f020003;

		public static final int app_classify_button_normal = 0x7f020004;

		public static final int app_classify_button_pressed = 0x7f020005;

		public static final int app_classify_button_selector = 0x7f020006;

		public static final int appicon_checkbox_bg = 0x7f020007;

		public static final int application_safe_img = 0x7f020008;

		public static final int appstore_install__image = 0x7f020009;

		public static final int appstore_install_progressbar = 0x7f02000a;

		public static final int arrow_right = 0x7f02000b;

		public static final int base_bottom_button_normal = 0x7f02000c;

		public static final int base_bottom_button_pressed = 0x7f02000d;

		public static final int bottom_button_backgroud = 0x7f02000e;

		public static final int bottom_progress_selector = 0x7f02000f;

		public static final int classify_item_bg = 0x7f020010;

		public static final int classify_special_bg = 0x7f020011;

		public static final int cursor = 0x7f020012;

		public static final int delete_button = 0x7f020013;

		public static final int dialog_button = 0x7f020014;

		public static final int download_progress_style = 0x7f020015;

		public static final int enter_download_bg = 0x7f020016;

		public static final int expander_close_holo_dark = 0x7f020017;

		public static final int expander_open_holo_dark = 0x7f020018;

		public static final int explore_button_bg = 0x7f020019;

		public static final int explore_icon = 0x7f02001a;

		public static final int fastinstall_app_checkbox_normal = 0x7f02001b;

		public static final int fastinstall_app_checkbox_press = 0x7f02001c;

		public static final int fastinstall_button = 0x7f02001d;

		public static final int fastinstall_scrollbar = 0x7f02001e;

		public static final int feedback_content_edit_pg = 0x7f02001f;

		public static final int feedback_detele_prompt = 0x7f020020;

		public static final int first_classify_bg = 0x7f020021;

		public static final int head_icon = 0x7f020022;

		public static final int hint_no_downloading_icon = 0x7f020023;

		public static final int hint_no_network_icon = 0x7f020024;

		public static final int hint_no_update_icon = 0x7f020025;

		public static final int hint_refresh_button = 0x7f020026;

		public static final int ic_ab_back_holo_dark_am = 0x7f020027;

		public static final int ic_ab_back_holo_light_am = 0x7f020028;

		public static final int icon_default = 0x7f020029;

		public static final int install_button_selector = 0x7f02002a;

		public static final int iv_navagation_scroll_left = 0x7f02002b;

		public static final int iv_navagation_scroll_right = 0x7f02002c;

		public static final int jump_button = 0x7f02002d;

		public static final int layerlist_rating = 0x7f02002e;

		public static final int list_item_normal = 0x7f02002f;

		public static final int list_item_pressed = 0x7f020030;

		public static final int nav_indicator_bg = 0x7f020031;

		public static final int new_icon = 0x7f020032;

		public static final int notification_button = 0x7f020033;

		public static final int notification_download_icon = 0x7f020034;

		public static final int notification_one_click_update_button = 0x7f020035;

		public static final int notification_ticker_icon = 0x7f020036;

		public static final int poster_default = 0x7f020037;

		public static final int progress_button_normal = 0x7f020038;

		public static final int progress_selector = 0x7f020039;

		public static final int progress_style = 0x7f02003a;

		public static final int progressbar_indeterminate = 0x7f02003b;

		public static final int progressbar_style = 0x7f02003c;

		public static final int pull_listview_arrow = 0x7f02003d;

		public static final int rating_small_empty = 0x7f02003e;

		public static final int rating_small_full = 0x7f02003f;

		public static final int refresh_button = 0x7f020040;

		public static final int report_arrow_right = 0x7f020041;

		public static final int report_checkbox_bg = 0x7f020042;

		public static final int report_checkbox_normal = 0x7f020043;

		public static final int report_checkbox_press = 0x7f020044;

		public static final int report_edit_bg = 0x7f020045;

		public static final int report_submit_button = 0x7f020046;

		public static final int requisite_icon = 0x7f020047;

		public static final int return_img = 0x7f020048;

		public static final int return_nopressed = 0x7f020049;

		public static final int return_pressed = 0x7f02004a;

		public static final int score = 0x7f02004b;

		public static final int search = 0x7f02004c;

		public static final int search_box_bg = 0x7f02004d;

		public static final int search_box_icon = 0x7f02004e;

		public static final int search_hotword_bg = 0x7f02004f;

		public static final int search_input = 0x7f020050;

		public static final int secondary_tab_left_normal = 0x7f020051;

		public static final int secondary_tab_left_pressed = 0x7f020052;

		public static final int secondary_tab_left_selector = 0x7f020053;

		public static final int secondary_tab_middle_normal = 0x7f020054;

		public static final int secondary_tab_middle_pressed = 0x7f020055;

		public static final int secondary_tab_middle_selector = 0x7f020056;

		public static final int secondary_tab_right_normal = 0x7f020057;

		public static final int secondary_tab_right_pressed = 0x7f020058;

		public static final int secondary_tab_right_selector = 0x7f020059;

		public static final int setting_toast_bg = 0x7f02005a;

		public static final int settings = 0x7f02005b;

		public static final int tarting = 0x7f02005c;

		public static final int text_select_color = 0x7f02005d;

		public static final int update_app_list_item_selector = 0x7f02005e;

		public static final int welcome = 0x7f02005f;

		public static final int welcome_checkbox_bg = 0x7f020060;

		public static final int welcome_checkbox_normal = 0x7f020061;

		public static final int welcome_checkbox_pressed = 0x7f020062;

		public static final int welfare_arrow_right = 0x7f020063;

		public static final int welfare_detail_app_item_selector = 0x7f020064;

		public static final int welfare_icon = 0x7f020065;

		public static final int welfare_item_selected = 0x7f020066;

		public static final int welfare_list_item_bg = 0x7f020067;

		public static final int welfare_list_item_selector = 0x7f020068;
	}

	public static final class id {
		public static final int action_search = 0x7f0b0140;

		public static final int action_settings = 0x7f0b0141;

		public static final int ad_imgeview = 0x7f0b0026;

		public static final int ad_imgeview_background = 0x7f0b0025;

		public static final int app_bottom = 0x7f0b0086;

		public static final int app_classify = 0x7f0b0062;

		public static final int app_classify_list = 0x7f0b0064;

		public static final int app_delete_btn = 0x7f0b0065;

		public static final int app_desc = 0x7f0b0063;

		public static final int app_detail_classify = 0x7f0b00ce;

		public static final int app_detail_classify_txt = 0x7f0b00cf;

		public static final int app_detail_classify_txt01 = 0x7f0b00d0;

		public static final int app_detail_classify_txt02 = 0x7f0b00d1;

		public static final int app_detail_jieshao_content = 0x7f0b00d4;

		public static final int app_detail_jieshao_text = 0x7f0b00d3;

		public static final int app_detail_report = 0x7f0b00d8;

		public static final int app_detail_report_txt = 0x7f0b00d9;

		public static final int app_detail_rl = 0x7f0b00dc;

		public static final int app_detail_root = 0x7f0b0085;

		public static final int app_detail_scrollView = 0x7f0b0087;

		public static final int app_detail_title_appName = 0x7f0b00de;

		public static final int app_detail_title_appOfficial = 0x7f0b00e1;

		public static final int app_detail_title_appPrice = 0x7f0b00e3;

		public static final int app_detail_title_appSafe = 0x7f0b00e2;

		public static final int app_detail_title_appSize = 0x7f0b00e0;

		public static final int app_detail_title_stars = 0x7f0b00df;

		public static final int app_detail_title_icon = 0x7f0b00dd;

		public static final int app_detail_version = 0x7f0b00e4;

		public static final int app_detail_version01 = 0x7f0b00e6;

		public static final int app_detail_version02 = 0x7f0b00e9;

		public static final int app_detail_version03 = 0x7f0b00ec;

		public static final int app_detail_versionId_text = 0x7f0b00e7;

		public static final int app_detail_versionId_text01 = 0x7f0b00e8;

		public static final int app_detail_versionTime_text = 0x7f0b00ea;

		public static final int app_detail_versionTime_text01 = 0x7f0b00eb;

		public static final int app_detail_version_author = 0x7f0b00ed;

		public static final int app_detail_version_author_text = 0x7f0b00ee;

		public static final int app_detail_version_txt = 0x7f0b00e5;

		public static final int app_details_indicator = 0x7f0b007d;

		public static final int app_download_button = 0x7f0b005d;

		public static final int app_download_hint = 0x7f0b0067;

		public static final int app_download_layout = 0x7f0b0082;

		public static final int app_download_progress = 0x7f0b0068;

		public static final int app_duration = 0x7f0b0083;

		public static final int app_expander_btn = 0x7f0b0073;

		public static final int app_expander_img = 0x7f0b0074;

		public static final int app_first_classify = 0x7f0b009c;

		public static final int app_first_classify_img = 0x7f0b009b;

		public static final int app_first_classify_layout = 0x7f0b009a;

		public static final int app_icon = 0x7f0b005c;

		public static final int app_icon1 = 0x7f0b00fc;

		public static final int app_icon2 = 0x7f0b00fd;

		public static final int app_icon3 = 0x7f0b00fe;

		public static final int app_icon4 = 0x7f0b00ff;

		public static final int app_ignore_update = 0x7f0b0071;

		public static final int app_indicator_layout = 0x7f0b007c;

		public static final int app_item = 0x7f0b006b;

		public static final int app_item1 = 0x7f0b00b7;

		public static final int app_item2 = 0x7f0b00b8;

		public static final int app_item3 = 0x7f0b00b9;

		public static final int app_item4 = 0x7f0b00ba;

		public static final int app_item_list = 0x7f0b00b6;

		public static final int app_jieshao = 0x7f0b008a;

		public static final int app_listview = 0x7f0b000f;

		public static final int app_mb_total = 0x7f0b0061;

		public static final int app_multi_line_desc = 0x7f0b0076;

		public static final int app_name = 0x7f0b005e;

		public static final int app_notify_icon = 0x7f0b005f;

		public static final int app_open_button = 0x7f0b0069;

		public static final int app_pic = 0x7f0b0089;

		public static final int app_rb_stars = 0x7f0b0060;

		public static final int app_report = 0x7f0b008b;

		public static final int app_second_classify_layout1 = 0x7f0b009d;

		public static final int app_second_classify_layout1_text1 = 0x7f0b009e;

		public static final int app_second_classify_layout1_text2 = 0x7f0b009f;

		public static final int app_second_classify_layout1_text3 = 0x7f0b00a0;

		public static final int app_second_classify_layout2 = 0x7f0b00a1;

		public static final int app_second_classify_layout2_text1 = 0x7f0b00a2;

		public static final int app_second_classify_layout2_text2 = 0x7f0b00a3;

		public static final int app_second_classify_layout2_text3 = 0x7f0b00a4;

		public static final int app_single_line_desc = 0x7f0b0075;

		public static final int app_store_icon = 0x7f0b00f8;

		public static final int app_title = 0x7f0b0088;

		public static final int app_update_desc = 0x7f0b0077;

		public static final int app_update_layout = 0x7f0b00fb;

		public static final int app_version = 0x7f0b006a;

		public static final int appdetail_download_button = 0x7f0b00cd;

		public static final int application_classify_list = 0x7f0b0084;

		public static final int application_hot_list = 0x7f0b0090;

		public static final int application_view_pager = 0x7f0b008f;

		public static final int banner_gridview = 0x7f0b0092;

		public static final int banner_img = 0x7f0b0098;

		public static final int banner_layout = 0x7f0b0091;

		public static final int bottom_layout = 0x7f0b003f;

		public static final int bottom_rl = 0x7f0b0033;

		public static final int boutique = 0x7f0b0000;

		public static final int boutique_list = 0x7f0b0099;

		public static final int btn_jump = 0x7f0b0027;

		public static final int button_broadcast = 0x7f0b0107;

		public static final int button_install = 0x7f0b0102;

		public static final int button_layout2 = 0x7f0b0042;

		public static final int button_one_click_update = 0x7f0b00f9;

		public static final int button_polling = 0x7f0b0108;

		public static final int check_debug_mode = 0x7f0b0106;

		public static final int check_repeat = 0x7f0b0105;

		public static final int checked_item = 0x7f0b011c;

		public static final int checked_item_text = 0x7f0b011d;

		public static final int children_game_classify = 0x7f0b00c3;

		public static final int classify = 0x7f0b0001;

		public static final int classify_explore = 0x7f0b0096;

		public static final int classify_layout = 0x7f0b0093;

		public static final int classify_new = 0x7f0b0095;

		public static final int classify_requisite = 0x7f0b0094;

		public static final int classify_viewpager = 0x7f0b000e;

		public static final int classify_welfare = 0x7f0b0097;

		public static final int common = 0x7f0b0002;

		public static final int contact_layout = 0x7f0b0049;

		public static final int content_layout = 0x7f0b0048;

		public static final int cursor = 0x7f0b001b;

		public static final int delete_button = 0x7f0b011f;

		public static final int desc_ll = 0x7f0b00d2;

		public static final int desc_rl = 0x7f0b00d5;

		public static final int detail_push = 0x7f0b0103;

		public static final int details_activity_awards = 0x7f0b0051;

		public static final int details_activity_contact = 0x7f0b0059;

		public static final int details_activity_deadline = 0x7f0b0053;

		public static final int details_activity_intro = 0x7f0b0055;

		public static final int details_activity_rules = 0x7f0b0057;

		public static final int dialog_cancel = 0x7f0b00aa;

		public static final int dialog_content = 0x7f0b00ab;

		public static final int dialog_download_text = 0x7f0b00a5;

		public static final int dialog_ok = 0x7f0b00a9;

		public static final int dialog_score_star = 0x7f0b00a8;

		public static final int dialog_score_text = 0x7f0b00a7;

		public static final int dialog_text = 0x7f0b00ac;

		public static final int divide = 0x7f0b0072;

		public static final int divide_line = 0x7f0b00db;

		public static final int divider = 0x7f0b00ad;

		public static final int download_button = 0x7f0b00cc;

		public static final int download_list = 0x7f0b00f0;

		public static final int enter_download_manager = 0x7f0b0022;

		public static final int explore_detail_poster = 0x7f0b00b0;

		public static final int explore_detail_title = 0x7f0b00b1;

		public static final int explore_details_activity = 0x7f0b0030;

		public static final int explore_details_root_layout = 0x7f0b002f;

		public static final int explore_intro = 0x7f0b00b2;

		public static final int explore_list = 0x7f0b002e;

		public static final int explore_poster = 0x7f0b00b3;

		public static final int explore_root_layout = 0x7f0b002d;

		public static final int explore_title = 0x7f0b00b4;

		public static final int fast_install_bottom = 0x7f0b0035;

		public static final int fast_install_tv = 0x7f0b0032;

		public static final int fastinstall_fl = 0x7f0b00bb;

		public static final int feedback_contact_edit = 0x7f0b003e;

		public static final int feedback_contact_text = 0x7f0b003d;

		public static final int feedback_content = 0x7f0b003a;

		public static final int feedback_content_number = 0x7f0b003b;

		public static final int feedback_pic_text = 0x7f0b0040;

		public static final int feedback_question = 0x7f0b0039;

		public static final int fill = 0x7f0b0004;

		public static final int game_gridview = 0x7f0b00c2;

		public static final int game_hot_list = 0x7f0b00c9;

		public static final int game_network_list = 0x7f0b00ca;

		public static final int game_view_pager = 0x7f0b00c8;

		public static final int gone = 0x7f0b0006;

		public static final int gv = 0x7f0b0037;

		public static final int gv_appIcon = 0x7f0b00bc;

		public static final int gv_appIcon_checkbox = 0x7f0b00bd;

		public static final int gv_appName = 0x7f0b00be;

		public static final int gv_appStatus = 0x7f0b00bf;

		public static final int gv_checkbox = 0x7f0b0047;

		public static final int h_scollview = 0x7f0b000b;

		public static final int hint_icon = 0x7f0b006e;

		public static final int hint_layout = 0x7f0b006c;

		public static final int hint_progressbar = 0x7f0b006d;

		public static final int hint_refresh_button = 0x7f0b0070;

		public static final int hint_text = 0x7f0b006f;

		public static final int hot_word = 0x7f0b0124;

		public static final int hot_word_layout = 0x7f0b0123;

		public static final int hot_words_layout = 0x7f0b0120;

		public static final int image_poster = 0x7f0b0104;

		public static final int indicator = 0x7f0b0139;

		public static final int install_button = 0x7f0b005b;

		public static final int installed_list = 0x7f0b00f1;

		public static final int invisible = 0x7f0b0007;

		public static final int iv_nav_indicator = 0x7f0b00f7;

		public static final int iv_nav_left = 0x7f0b000c;

		public static final int iv_nav_right = 0x7f0b000d;

		public static final int jieshao_arrow_down = 0x7f0b00d6;

		public static final int layout_WebView = 0x7f0b004f;

		public static final int layout_activity_awards = 0x7f0b0050;

		public static final int layout_activity_contact = 0x7f0b0058;

		public static final int layout_activity_deadline = 0x7f0b0052;

		public static final int layout_activity_intro = 0x7f0b0054;

		public static final int layout_activity_rules = 0x7f0b0056;

		public static final int layout_button = 0x7f0b005a;

		public static final int layout_upload_images = 0x7f0b0041;

		public static final int left_button = 0x7f0b00ae;

		public static final int left_layout = 0x7f0b0066;

		public static final int list_layout = 0x7f0b00f2;

		public static final int ll_preview = 0x7f0b00d7;

		public static final int manger_view_pager = 0x7f0b001c;

		public static final int midd_layout = 0x7f0b003c;

		public static final int more_info = 0x7f0b00b5;

		public static final int network_game_classify_list = 0x7f0b00c0;

		public static final int notification_button = 0x7f0b013e;

		public static final int notification_detail = 0x7f0b0100;

		public static final int notification_title = 0x7f0b00fa;

		public static final int onekey_install_button = 0x7f0b00f4;

		public static final int parent_view_pager = 0x7f0b0021;

		public static final int progressBar = 0x7f0b00cb;

		public static final int progress_bar = 0x7f0b00a6;

		public static final int prompt_check = 0x7f0b0078;

		public static final int prompt_check_text = 0x7f0b0079;

		public static final int pull_listview_footer_content = 0x7f0b010a;

		public static final int pull_listview_footer_hint_textview = 0x7f0b010c;

		public static final int pull_listview_footer_progressbar = 0x7f0b010b;

		public static final int pull_listview_header_arrow = 0x7f0b0111;

		public static final int pull_listview_header_content = 0x7f0b010d;

		public static final int pull_listview_header_hint_textview = 0x7f0b010f;

		public static final int pull_listview_header_progressbar = 0x7f0b0112;

		public static final int pull_listview_header_text = 0x7f0b010e;

		public static final int pull_listview_header_time = 0x7f0b0110;

		public static final int qq = 0x7f0b002b;

		public static final int rank_application_list = 0x7f0b0113;

		public static final int rank_console_list = 0x7f0b0114;

		public static final int rank_network_list = 0x7f0b011a;

		public static final int rank_view_pager = 0x7f0b0119;

		public static final int red_tip_download = 0x7f0b0019;

		public static final int red_tip_update = 0x7f0b0016;

		public static final int red_tip_view = 0x7f0b0023;

		public static final int refresh_button = 0x7f0b013f;

		public static final int remind_messge_tv = 0x7f0b011b;

		public static final int report_arrow_right = 0x7f0b00da;

		public static final int report_submit = 0x7f0b0043;

		public static final int report_text = 0x7f0b0046;

		public static final int rg_nav_content = 0x7f0b00f6;

		public static final int right_button = 0x7f0b00af;

		public static final int rl_nav = 0x7f0b00f5;

		public static final int root_layout = 0x7f0b0009;

		public static final int search_content_view = 0x7f0b0044;

		public static final int search_enter_layout = 0x7f0b0024;

		public static final int search_hot_words_grid = 0x7f0b0122;

		public static final int search_inputbox = 0x7f0b011e;

		public static final int search_no_result_display = 0x7f0b0126;

		public static final int search_result_list = 0x7f0b0125;

		public static final int search_suggest_listview = 0x7f0b0129;

		public static final int search_title = 0x7f0b0121;

		public static final int setting_arror = 0x7f0b012a;

		public static final int setting_cleancache_rl = 0x7f0b012b;

		public static final int setting_content_des = 0x7f0b0134;

		public static final int setting_content_name = 0x7f0b0133;

		public static final int setting_doovshop_rl = 0x7f0b0130;

		public static final int setting_feedback_rl = 0x7f0b0131;

		public static final int setting_progressbar = 0x7f0b012e;

		public static final int setting_progressbar_ll = 0x7f0b012d;

		public static final int setting_progressbar_text = 0x7f0b012f;

		public static final int setting_switch = 0x7f0b0135;

		public static final int setting_switch_rl = 0x7f0b0132;

		public static final int setting_update_version = 0x7f0b0136;

		public static final int setting_version = 0x7f0b012c;

		public static final int setting_version_name = 0x7f0b0138;

		public static final int setting_version_rl = 0x7f0b0137;

		public static final int shortcut_layout = 0x7f0b0045;

		public static final int stroke = 0x7f0b0005;

		public static final int suggest_word = 0x7f0b0128;

		public static final int suggest_word_layout = 0x7f0b0127;

		public static final int tab_application = 0x7f0b001e;

		public static final int tab_application_classify = 0x7f0b008e;

		public static final int tab_application_hot = 0x7f0b008d;

		public static final int tab_application_layout = 0x7f0b008c;

		public static final int tab_boutique = 0x7f0b001d;

		public static final int tab_game = 0x7f0b001f;

		public static final int tab_game_classify = 0x7f0b00c7;

		public static final int tab_game_hot = 0x7f0b00c5;

		public static final int tab_game_layout = 0x7f0b00c4;

		public static final int tab_game_network = 0x7f0b00c6;

		public static final int tab_layout = 0x7f0b000a;

		public static final int tab_manager_download = 0x7f0b0018;

		public static final int tab_manager_download_layout = 0x7f0b0017;

		public static final int tab_manager_installed = 0x7f0b001a;

		public static final int tab_manager_layout = 0x7f0b0013;

		public static final int tab_manager_update = 0x7f0b0015;

		public static final int tab_manager_update_layout = 0x7f0b0014;

		public static final int tab_rank = 0x7f0b0020;

		public static final int tab_rank_application = 0x7f0b0116;

		public static final int tab_rank_console = 0x7f0b0117;

		public static final int tab_rank_layout = 0x7f0b0115;

		public static final int tab_rank_network = 0x7f0b0118;

		public static final int title_push = 0x7f0b0101;

		public static final int title_rl = 0x7f0b0031;

		public static final int top_classify_layout = 0x7f0b00c1;

		public static final int top_layout = 0x7f0b0038;

		public static final int top_ll = 0x7f0b0028;

		public static final int update_list = 0x7f0b00f3;

		public static final int user_email = 0x7f0b0012;

		public static final int user_head = 0x7f0b0011;

		public static final int user_layout = 0x7f0b0010;

		public static final int verName = 0x7f0b0029;

		public static final int verdate = 0x7f0b002a;

		public static final int version_arrow_down = 0x7f0b00ef;

		public static final int view_line = 0x7f0b0036;

		public static final int viewline = 0x7f0b0034;

		public static final int visible = 0x7f0b0008;

		public static final int vp_preview_img = 0x7f0b0109;

		public static final int webview = 0x7f0b002c;

		public static final int welfare = 0x7f0b0003;

		public static final int welfare_app_desc = 0x7f0b0081;

		public static final int welfare_app_icon = 0x7f0b007b;

		public static final int welfare_app_item_layout = 0x7f0b007a;

		public static final int welfare_app_mb_total = 0x7f0b0080;

		public static final int welfare_app_name = 0x7f0b007e;

		public static final int welfare_app_rb_stars = 0x7f0b007f;

		public static final int welfare_details = 0x7f0b004c;

		public static final int welfare_details_poster = 0x7f0b004d;

		public static final int welfare_details_slogan = 0x7f0b004e;

		public static final int welfare_divider = 0x7f0b013d;

		public static final int welfare_list = 0x7f0b004b;

		public static final int welfare_poster = 0x7f0b013b;

		public static final int welfare_root_layout = 0x7f0b004a;

		public static final int welfare_slogan = 0x7f0b013a;

		public static final int welfare_title_layout = 0x7f0b013c;
	}

	public static final class layout {
		public static final int activity_app_classify = 0x7f040000;

		public static final int activity_app_list = 0x7f040001;

		public static final int activity_app_manager = 0x7f040002;

		public static final int activity_app_store = 0x7f040003;

		public static final int activity_app_store_actionbar = 0x7f040004;

		public static final int activity_app_welcome = 0x7f040005;

		public static final int activity_disblame = 0x7f040006;

		public static final int activity_explore = 0x7f040007;

		public static final int activity_explore_details = 0x7f040008;

		public static final int activity_fast_install = 0x7f040009;

		public static final int activity_feedback = 0x7f04000a;

		public static final int activity_search = 0x7f04000b;

		public static final int activity_user_feedback = 0x7f04000c;

		public static final int activity_user_report = 0x7f04000d;

		public static final int activity_viewline = 0x7f04000e;

		public static final int activity_welfare = 0x7f04000f;

		public static final int activity_welfare_details = 0x7f040010;

		public static final int app_boutique_view = 0x7f040011;

		public static final int app_classify_list_fragment = 0x7f040012;

		public static final int app_classify_view = 0x7f040013;

		public static final int app_common_view = 0x7f040014;

		public static final int app_download_list_item = 0x7f040015;

		public static final int app_installed_list_item = 0x7f040016;

		public static final int app_list_item_boutique = 0x7f040017;

		public static final int app_list_item_classify = 0x7f040018;

		public static final int app_list_item_common = 0x7f040019;

		public static final int app_list_item_welfare = 0x7f04001a;

		public static final int app_loading_view = 0x7f04001b;

		public static final int app_update_list_item = 0x7f04001c;

		public static final int app_version_update_prompt_dialog = 0x7f04001d;

		public static final int app_welfare_details_view = 0x7f04001e;

		public static final int app_welfare_view = 0x7f04001f;

		public static final int application_classify_fragment = 0x7f040020;

		public static final int application_detail_activity = 0x7f040021;

		public static final int application_fragments = 0x7f040022;

		public static final int application_hot_fragment = 0x7f040023;

		public static final int auto_update_dialog = 0x7f040024;

		public static final int boutique_banner = 0x7f040025;

		public static final int boutique_banner_list_item = 0x7f040026;

		public static final int boutique_fragment = 0x7f040027;

		public static final int classify_list_item = 0x7f040028;

		public static final int dialog_appstore_install = 0x7f040029;

		public static final int dialog_score = 0x7f04002a;

		public static final int doov_alert_dialog = 0x7f04002b;

		public static final int explore_app_item = 0x7f04002c;

		public static final int explore_detail_headview = 0x7f04002d;

		public static final int explore_list_item = 0x7f04002e;

		public static final int explore_list_item_ext = 0x7f04002f;

		public static final int fastinstall_gv_item = 0x7f040030;

		public static final int game_classify_fragment = 0x7f040031;

		public static final int game_classify_head_view = 0x7f040032;

		public static final int game_classify_special_grid_item = 0x7f040033;

		public static final int game_fragments = 0x7f040034;

		public static final int game_hot_fragment = 0x7f040035;

		public static final int game_network_fragment = 0x7f040036;

		public static final int install_button_view = 0x7f040037;

		public static final int item_app_detail_bottom = 0x7f040038;

		public static final int item_app_detail_classify = 0x7f040039;

		public static final int item_app_detail_jieshao = 0x7f04003a;

		public static final int item_app_detail_pic = 0x7f04003b;

		public static final int item_app_detail_report = 0x7f04003c;

		public static final int item_app_detail_title = 0x7f04003d;

		public static final int item_app_detail_version = 0x7f04003e;

		public static final int manager_download_fragment = 0x7f04003f;

		public static final int manager_installed_fragment = 0x7f040040;

		public static final int manager_updatel_fragment = 0x7f040041;

		public static final int nav_hsv_item = 0x7f040042;

		public static final int nav_radiogroup_item = 0x7f040043;

		public static final int network_prompt_dialog = 0x7f040044;

		public static final int notification_app_update_or_install = 0x7f040045;

		public static final int notification_default = 0x7f040046;

		public static final int notification_push_with_button = 0x7f040047;

		public static final int notification_push_with_poster = 0x7f040048;

		public static final int notification_test_activity = 0x7f040049;

		public static final int preview_item = 0x7f04004a;

		public static final int pull_listview_footer = 0x7f04004b;

		public static final int pull_listview_header = 0x7f04004c;

		public static final int rank_application_fragment = 0x7f04004d;

		public static final int rank_console_fragment = 0x7f04004e;

		public static final int rank_fragments = 0x7f04004f;

		public static final int rank_network_game_fragment = 0x7f040050;

		public static final int remind_dialog = 0x7f040051;

		public static final int report_gv_list_item = 0x7f040052;

		public static final int search_actionbar = 0x7f040053;

		public static final int search_hotword_fragment = 0x7f040054;

		public static final int search_hotword_item = 0x7f040055;

		public static final int search_result_app_item = 0x7f040056;

		public static final int search_result_fragment = 0x7f040057;

		public static final int search_suggest_item = 0x7f040058;

		public static final int search_suggest_word_fragment = 0x7f040059;

		public static final int setting_arrows = 0x7f04005a;

		public static final int setting_clean_cache = 0x7f04005b;

		public static final int setting_clean_cache_toast = 0x7f04005c;

		public static final int setting_doov_shop = 0x7f04005d;

		public static final int setting_feed_back = 0x7f04005e;

		public static final int setting_other_title = 0x7f04005f;

		public static final int setting_reminder_title = 0x7f040060;

		public static final int setting_switch_has_summary = 0x7f040061;

		public static final int setting_switch_no_summary = 0x7f040062;

		public static final int setting_update_version = 0x7f040063;

		public static final int setting_version = 0x7f040064;

		public static final int welfare_list_item = 0x7f040065;

		public static final int welfare_list_item_ext = 0x7f040066;
	}

	public static final class menu {
		public static final int app_search_menu = 0x7f0a0000;

		public static final int app_store = 0x7f0a0001;
	}

	public static final class mipmap {
		public static final int ic_launcher = 0x7f030000;
	}

	public static final class string {
		public static final int account_unknown = 0x7f090000;

		public static final int action_feedback = 0x7f090001;

		public static final int action_report = 0x7f090002;

		public static final int action_search = 0x7f090003;

		public static final int action_settings = 0x7f090004;

		public static final int activity_awards = 0x7f090005;

		public static final int activity_contact = 0x7f090006;

		public static final int activity_deadline = 0x7f090007;

		public static final int activity_intro = 0x7f090008;

		public static final int activity_over = 0x7f090009;

		public static final int activity_rules = 0x7f09000a;

		public static final int apk_file_pase_fail = 0x7f09000b;

		public static final int appDetail_bottom_btn = 0x7f09000c;

		public static final int appDetail_classify_text = 0x7f09000d;

		public static final int appDetail_classify_verauhor = 0x7f09000e;

		public static final int appDetail_classify_vercode = 0x7f09000f;

		public static final int appDetail_classify_verdate = 0x7f090010;

		public static final int appDetail_jieshao_text = 0x7f090011;

		public static final int appDetail_pic_text = 0x7f090012;

		public static final int appDetail_report_text = 0x7f090013;

		public static final int appDetail_title_hasad = 0x7f090014;

		public static final int appDetail_title_noad = 0x7f090015;

		public static final int appDetail_title_not_offical = 0x7f090016;

		public static final int appDetail_title_offical = 0x7f090017;

		public static final int appDetail_title_safe = 0x7f090018;

		public static final int appDetail_version_text = 0x7f090019;

		public static final int app_detail_activity = 0x7f09001a;

		public static final int app_manager = 0x7f09001b;

		public static final int app_name = 0x7f09001c;

		public static final int app_new = 0x7f09001d;

		public static final int app_requisite = 0x7f09001e;

		public static final int app_version_force_update = 0x7f09001f;

		public static final int app_version_no_update = 0x7f090020;

		public static final int app_version_update = 0x7f090021;

		public static final int app_version_update_checkbox = 0x7f090022;

		public static final int app_version_update_sumary_title = 0x7f090023;

		public static final int app_version_update_title = 0x7f090024;

		public static final int auto_update_cancel = 0x7f090025;

		public static final int auto_update_confirm = 0x7f090026;

		public static final int auto_update_contenct = 0x7f090027;

		public static final int auto_update_size = 0x7f090028;

		public static final int auto_update_title = 0x7f090029;

		public static final int button_cancel = 0x7f09002a;

		public static final int button_ok = 0x7f09002b;

		public static final int cancel = 0x7f09002c;

		public static final int cancel_network = 0x7f09002d;

		public static final int classify_casual_game_text = 0x7f09002e;

		public static final int classify_children_game_text = 0x7f09002f;

		public static final int classify_explore_text = 0x7f090030;

		public static final int classify_new_text = 0x7f090031;

		public static final int classify_requisite_text = 0x7f090032;

		public static final int classify_welfare_text = 0x7f090033;

		public static final int clean_cache = 0x7f090034;

		public static final int cleaning_cache = 0x7f090035;

		public static final int confirm_network = 0x7f090036;

		public static final int contact_hint = 0x7f090037;

		public static final int content_number_text = 0x7f090038;

		public static final int continue_text = 0x7f090039;

		public static final int detail_download = 0x7f09003a;

		public static final int detail_install_fail = 0x7f09003b;

		public static final int detail_install_fail_multi = 0x7f09003c;

		public static final int detail_install_success = 0x7f09003d;

		public static final int detail_update = 0x7f09003e;

		public static final int detail_update_fail = 0x7f09003f;

		public static final int detail_update_fail_multi = 0x7f090040;

		public static final int detail_update_multi = 0x7f090041;

		public static final int detail_update_success = 0x7f090042;

		public static final int detail_welcome = 0x7f090043;

		public static final int detecting_version = 0x7f090044;

		public static final int dialog_score_text = 0x7f090045;

		public static final int dis_blame = 0x7f090046;

		public static final int dis_blame_doov = 0x7f090047;

		public static final int dis_blame_doovname = 0x7f090048;

		public static final int dis_blame_doovsub = 0x7f090049;

		public static final int dis_blame_ok = 0x7f09004a;

		public static final int dis_blame_qq = 0x7f09004b;

		public static final int dis_blame_qqcopy = 0x7f09004c;

		public static final int dis_blame_qqqun = 0x7f09004d;

		public static final int dis_blame_statement = 0x7f09004e;

		public static final int dis_blame_vercode = 0x7f09004f;

		public static final int dis_blame_verdate = 0x7f090050;

		public static final int download_new_verion = 0x7f090051;

		public static final int download_text = 0x7f090052;

		public static final int email_error = 0x7f090053;

		public static final int email_error_no = 0x7f090054;

		public static final int email_error_ok = 0x7f090055;

		public static final int exit_app_toast = 0x7f090056;

		public static final int exit_message = 0x7f090057;

		public static final int explore_activity = 0x7f090058;

		public static final int explore_details_activity = 0x7f090059;

		public static final int fast_install_btn = 0x7f09005a;

		public static final int fast_install_installapp = 0x7f09005b;

		public static final int fast_install_jump = 0x7f09005c;

		public static final int fast_install_no_installapp = 0x7f09005d;

		public static final int fast_install_title = 0x7f09005e;

		public static final int fast_install_update_text = 0x7f09005f;

		public static final int feedback_content_hint = 0x7f090060;

		public static final int feedback_content_null = 0x7f090061;

		public static final int feedback_info_pic = 0x7f090062;

		public static final int feedback_question = 0x7f090063;

		public static final int file_error = 0x7f090064;

		public static final int have_no_update_text = 0x7f090065;

		public static final int hint_checking_text = 0x7f090066;

		public static final int hint_go_find_btn_text = 0x7f090067;

		public static final int hint_loading_text = 0x7f090068;

		public static final int hint_no_downlaod_text = 0x7f090069;

		public static final int hint_no_install_text = 0x7f09006a;

		public static final int hint_no_network_text = 0x7f09006b;

		public static final int hint_no_update_text = 0x7f09006c;

		public static final int hint_refresh_btn_text = 0x7f09006d;

		public static final int ignore_update_text = 0x7f09006e;

		public static final int install = 0x7f09006f;

		public static final int install_finish_text = 0x7f090070;

		public static final int install_new_verion = 0x7f090071;

		public static final int install_new_verion_title = 0x7f090072;

		public static final int install_success_text = 0x7f090073;

		public static final int installed_new_verion = 0x7f090074;

		public static final int installed_text = 0x7f090075;

		public static final int installing_text = 0x7f090076;

		public static final int join_button = 0x7f090077;

		public static final int network_cleancache_complete = 0x7f090078;

		public static final int network_communicateserver_fail = 0x7f090079;

		public static final int network_connectserver_fail = 0x7f09007a;

		public static final int network_createfile_fail = 0x7f09007b;

		public static final int network_diskspace_low = 0x7f09007c;

		public static final int network_errcode = 0x7f09007d;

		public static final int network_filecanceldownload_fail = 0x7f09007e;

		public static final int network_filedownload_fail = 0x7f09007f;

		public static final int network_filegoonfiledownload_fail = 0x7f090080;

		public static final int network_filepausedownload_fail = 0x7f090081;

		public static final int network_getimage_fail = 0x7f090082;

		public static final int network_gradscore_fail = 0x7f090083;

		public static final int network_gradscore_succ = 0x7f090084;

		public static final int network_info_fail = 0x7f090085;

		public static final int network_init_fail = 0x7f090086;

		public static final int network_message = 0x7f090087;

		public static final int network_net_no = 0x7f090088;

		public static final int network_nettype_mobile = 0x7f090089;

		public static final int network_nettype_wifi = 0x7f09008a;

		public static final int network_other_fail = 0x7f09008b;

		public static final int network_prompt_content = 0x7f09008c;

		public static final int network_remind_cancel = 0x7f09008d;

		public static final int network_remind_cancel_message = 0x7f09008e;

		public static final int network_remind_confirm = 0x7f09008f;

		public static final int network_remind_download_cancel = 0x7f090090;

		public static final int network_remind_download_confirm = 0x7f090091;

		public static final int network_remind_download_message = 0x7f090092;

		public static final int network_remind_download_message_detail = 0x7f090093;

		public static final int network_remind_download_message_title = 0x7f090094;

		public static final int network_remind_ignoreupdate_message = 0x7f090095;

		public static final int network_remind_message_extra = 0x7f090096;

		public static final int network_remind_uninstall_message = 0x7f090097;

		public static final int network_requestbuff_large = 0x7f090098;

		public static final int network_server_nomorerecords = 0x7f090099;

		public static final int network_server_norecord = 0x7f09009a;

		public static final int network_title = 0x7f09009b;

		public static final int network_wifionly_download = 0x7f09009c;

		public static final int newest_versioncode = 0x7f09009d;

		public static final int no_account = 0x7f09009e;

		public static final int no_network_versioncode = 0x7f09009f;

		public static final int no_remind = 0x7f0900a0;

		public static final int notifi_remimd_appupdate = 0x7f0900a1;

		public static final int notifi_remimd_appupdate_summary = 0x7f0900a2;

		public static final int notifi_remimd_desktop_remind = 0x7f0900a3;

		public static final int notifi_remimd_mobile_net = 0x7f0900a4;

		public static final int notifi_remimd_recommend_content = 0x7f0900a5;

		public static final int notifi_remimd_recommend_content_summary = 0x7f0900a6;

		public static final int notifi_remimd_title = 0x7f0900a7;

		public static final int one_click_update = 0x7f0900a8;

		public static final int onekey_refresh_text = 0x7f0900a9;

		public static final int onekey_update_text = 0x7f0900aa;

		public static final int open_text = 0x7f0900ab;

		public static final int other_setting_clean_cache = 0x7f0900ac;

		public static final int other_setting_clean_cache_summary = 0x7f0900ad;

		public static final int other_setting_delete_package = 0x7f0900ae;

		public static final int other_setting_doov_shop = 0x7f0900af;

		public static final int other_setting_feed_back = 0x7f0900b0;

		public static final int other_setting_save_net = 0x7f0900b1;

		public static final int other_setting_save_net_summary = 0x7f0900b2;

		public static final int other_setting_title = 0x7f0900b3;

		public static final int other_setting_version = 0x7f0900b4;

		public static final int other_setting_wifi_auto = 0x7f0900b5;

		public static final int over_button = 0x7f0900b6;

		public static final int pause_text = 0x7f0900b7;

		public static final int pausing_text = 0x7f0900b8;

		public static final int pic_remove = 0x7f0900b9;

		public static final int pull_listview_footer_hint_completed = 0x7f0900ba;

		public static final int pull_listview_footer_hint_failre = 0x7f0900bb;

		public static final int pull_listview_footer_hint_loading = 0x7f0900bc;

		public static final int pull_listview_footer_hint_normal = 0x7f0900bd;

		public static final int pull_listview_footer_hint_ready = 0x7f0900be;

		public static final int pull_listview_header_hint_loading = 0x7f0900bf;

		public static final int pull_listview_header_hint_normal = 0x7f0900c0;

		public static final int pull_listview_header_hint_ready = 0x7f0900c1;

		public static final int pull_listview_header_last_time = 0x7f0900c2;

		public static final int repoort_error_detail = 0x7f0900c3;

		public static final int repoort_failed_message = 0x7f0900c4;

		public static final int repoort_send_message = 0x7f0900c5;

		public static final int repoort_succeed_message = 0x7f0900c6;

		public static final int report_chajian = 0x7f0900c7;

		public static final int report_contact_hint = 0x7f0900c8;

		public static final int report_contact_text = 0x7f0900c9;

		public static final int report_content_hint = 0x7f0900ca;

		public static final int report_copyright = 0x7f0900cb;

		public static final int report_fandong = 0x7f0900cc;

		public static final int report_force = 0x7f0900cd;

		public static final int report_koufei = 0x7f0900ce;

		public static final int report_no_network = 0x7f0900cf;

		public static final int report_other = 0x7f0900d0;

		public static final int report_sex = 0x7f0900d1;

		public static final int report_submit = 0x7f0900d2;

		public static final int report_type = 0x7f0900d3;

		public static final int report_uninstall = 0x7f0900d4;

		public static final int report_virus = 0x7f0900d5;

		public static final int same_pic_message = 0x7f0900d6;

		public static final int search_hot_word_page = 0x7f0900d7;

		public static final int search_hotwords = 0x7f0900d8;

		public static final int search_my_happy = 0x7f0900d9;

		public static final int search_no_result_display = 0x7f0900da;

		public static final int search_result_list_page = 0x7f0900db;

		public static final int search_suggest_page = 0x7f0900dc;

		public static final int searching = 0x7f0900dd;

		public static final int send_failure_message = 0x7f0900de;

		public static final int send_failure_title = 0x7f0900df;

		public static final int send_message = 0x7f0900e0;

		public static final int send_message_title = 0x7f0900e1;

		public static final int send_succeed_message = 0x7f0900e2;

		public static final int send_succeed_title = 0x7f0900e3;

		public static final int sure = 0x7f0900e4;

		public static final int tab_application_classify_text = 0x7f0900e5;

		public static final int tab_application_hot_text = 0x7f0900e6;

		public static final int tab_application_text = 0x7f0900e7;

		public static final int tab_boutique_text = 0x7f0900e8;

		public static final int tab_classify_all_text = 0x7f0900e9;

		public static final int tab_game_classify_text = 0x7f0900ea;

		public static final int tab_game_hot_text = 0x7f0900eb;

		public static final int tab_game_network_text = 0x7f0900ec;

		public static final int tab_game_text = 0x7f0900ed;

		public static final int tab_manager_download_text = 0x7f0900ee;

		public static final int tab_manager_installed_text = 0x7f0900ef;

		public static final int tab_manager_update_text = 0x7f0900f0;

		public static final int tab_rank_application_text = 0x7f0900f1;

		public static final int tab_rank_console_text = 0x7f0900f2;

		public static final int tab_rank_network_text = 0x7f0900f3;

		public static final int tab_rank_text = 0x7f0900f4;

		public static final int ticker_welcome = 0x7f0900f5;

		public static final int title_auto_update = 0x7f0900f6;

		public static final int title_download = 0x7f0900f7;

		public static final int title_download_pause = 0x7f0900f8;

		public static final int title_install_fail = 0x7f0900f9;

		public static final int title_update = 0x7f0900fa;

		public static final int title_update_fail = 0x7f0900fb;

		public static final int title_welcome = 0x7f0900fc;

		public static final int to = 0x7f0900fd;

		public static final int uninstall_text = 0x7f0900fe;

		public static final int update_text = 0x7f0900ff;

		public static final int update_version = 0x7f090100;

		public static final int wait_downlaod_text = 0x7f090101;

		public static final int wait_downlaod_text1 = 0x7f090102;

		public static final int wait_install_text = 0x7f090103;

		public static final int welfare_activity = 0x7f090104;

		public static final int welfare_day = 0x7f090105;

		public static final int welfare_details_activity = 0x7f090106;

		public static final int welfare_remain_days = 0x7f090107;

		public static final int welfare_remain_hint_text = 0x7f090108;
	}

	public static final class style {
		public static final int ActionBarStyle = 0x7f070001;

		public static final int ActionBarTitleStyle = 0x7f070002;

		public static final int AppBaseTheme = 0x7f070000;

		public static final int AppTheme = 0x7f070003;

		public static final int ManagerActionBarStyle = 0x7f070004;

		public static final int ManagerAppTheme = 0x7f070005;

		public static final int progress_circle = 0x7f070006;
	}

	public static final class xml {
		public static final int setting_perference = 0x7f050000;
	}

	public static final class styleable {
		public static final int[] AppListItemView = { 0x7f010000 };

		public static final int AppListItemView_layoutType = 0x00000000;

		public static final int[] CircleFlowIndicator = { 0x7f010001, 0x7f010002,
				0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
				0x7f010008, 0x7f010009 };

		public static final int CircleFlowIndicator_activeColor = 0x00000000;

		public static final int CircleFlowIndicator_activeType = 0x00000007;

		public static final int CircleFlowIndicator_centered = 0x00000004;

		public static final int CircleFlowIndicator_fadeOut = 0x00000005;

		public static final int CircleFlowIndicator_inactiveColor = 0x00000001;

		public static final int CircleFlowIndicator_inactiveType = 0x00000006;

		public static final int CircleFlowIndicator_radius = 0x00000002;

		public static final int CircleFlowIndicator_snap = 0x00000008;

		public static final int CircleFlowIndicator_spacing = 0x00000003;

		public static final int[] InstallButton = { 0x7f01000a, 0x7f01000b,
				0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f };

		public static final int InstallButton_buttonBackground = 0x00000003;

		public static final int InstallButton_progressBackground = 0x00000004;

		public static final int InstallButton_progressDrawable = 0x00000005;

		public static final int InstallButton_text = 0x00000000;

		public static final int InstallButton_textColor = 0x00000001;

		public static final int InstallButton_textSize = 0x00000002;

		public static final int[] RedAlarmTextView = { 0x7f010010 };

		public static final int RedAlarmTextView_redAlarmVisibility = 0x00000000;

		public static final int[] SwitchViewStyle = { 0x7f010011, 0x7f010012,
				0x7f010013, 0x7f010014, 0x7f010015 };

		public static final int SwitchViewStyle_back_off_color = 0x00000003;

		public static final int SwitchViewStyle_back_on_color = 0x00000002;

		public static final int SwitchViewStyle_back_thumb_color = 0x00000004;

		public static final int SwitchViewStyle_thumb_height = 0x00000000;

		public static final int SwitchViewStyle_thumb_stroke_width = 0x00000001;

		public static final int[] ViewFlow = { 0x7f010016, 0x7f010017 };

		public static final int ViewFlow_sidebuffer = 0x00000000;

		public static final int ViewFlow_timeSpan = 0x00000001;
	}
}
