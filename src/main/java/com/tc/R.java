package com.tc;

public final class R {
    public static final class array {
        public static final int tc_image_spans=0x7f090000;
    }
    public static final class attr {
        public static final int is_animation=0x7f010000;
        public static final int proresss_animation=0x7f010001;
        public static final int proresss_image=0x7f010002;
        public static final int cover_image=0x7f010003;
        public static final int pause_image=0x7f010004;
        public static final int compass_src=0x7f010005;
        public static final int compass_background=0x7f010006;
        public static final int cornerRadius=0x7f010007;
        public static final int cropToView=0x7f010008;
        public static final int mCornerRadius=0x7f010009;
        public static final int defaultImage=0x7f01000a;
        public static final int circle_radius=0x7f01000b;
        public static final int circle_gap=0x7f01000c;
        public static final int circle_background=0x7f01000d;
        public static final int circle_selected_background=0x7f01000e;
    }
    public static final class color {
        public static final int TextColorBlack=0x7f060000;
        public static final int TextColorWhite=0x7f060001;
        public static final int TextColorGray=0x7f060002;
        public static final int ToastBgColor=0x7f060003;
        public static final int btnColor=0x7f060004;
        public static final int textColorforItemTitle=0x7f060005;
        public static final int secondbtntextColor=0x7f060006;
        public static final int textColorforCheckBox=0x7f060007;
        public static final int bgColor=0x7f060008;
        public static final int downLoadTextNomal=0x7f060009;
        public static final int downLoadTextPressed=0x7f06000a;
        public static final int downLoadBackNomal=0x7f06000b;
        public static final int downLoadBackFocus=0x7f06000c;
        public static final int downLoadBackPressed=0x7f06000d;
        public static final int dialog_tiltle_blue=0x7f06000e;
        public static final int tc_dialog_android_blue=0x7f06000f;
        public static final int tc_action_bar_btn_bg_blue=0x7f060010;
        public static final int tc_action_bar_btn_bg_red=0x7f060011;
    }
    public static final class drawable {
        public static final int tc_action_bar_back=0x7f0200f4;
        public static final int tc_action_bar_bookmark=0x7f0200f5;
        public static final int tc_action_bar_cancel=0x7f0200f6;
        public static final int tc_action_bar_check_update=0x7f0200f7;
        public static final int tc_action_bar_aboutus=0x7f0200ee;
        public static final int tc_action_bar_comment=0x7f0200f8;
        public static final int tc_action_bar_cross=0x7f0200f9;
        public static final int tc_action_bar_home=0x7f0200fa;
        public static final int tc_action_bar_list=0x7f0200fb;
        public static final int tc_action_bar_map=0x7f0200fc;
        public static final int tc_action_bar_msg_tip=0x7f0200fd;
        public static final int tc_action_bar_pin=0x7f0200fe;
        public static final int tc_action_bar_record=0x7f0200ff;
        public static final int tc_action_bar_refresh=0x7f020100;
        public static final int tc_action_bar_arrow_left_light=0x7f0200f0;
        public static final int tc_action_bar_arrow_left_normal=0x7f0200f1;
        public static final int tc_action_bar_arrow_right_light=0x7f0200f2;
        public static final int tc_action_bar_arrow_right_normal=0x7f0200f3;
        public static final int tc_action_bar_search=0x7f020101;
        public static final int tc_action_bar_send=0x7f020102;
        public static final int tc_action_bar_setting=0x7f020103;
        public static final int tc_action_bar_share=0x7f020104;
        public static final int tc_action_bar_sure=0x7f020105;
        public static final int tc_action_bar_three=0x7f020106;
        public static final int tc_action_bar_angle=0x7f0200ef;
        public static final int tc_compass=0x7f020107;
        public static final int tc_compass_bg=0x7f020108;
        public static final int tc_cover_tc_logo=0x7f020109;
        public static final int tc_dashline_vertical=0x7f02010d;
        public static final int tc_dashline_horizontal=0x7f02010a;
        public static final int tc_dashline_item_vertical=0x7f02010c;
        public static final int tc_dashline_item_horizontal=0x7f02010b;
        public static final int popup_bg=0x7f0200ea;
        public static final int tc_ios_cancel_btn=0x7f02010e;
        public static final int tc_ios_dialog_bg=0x7f02010f;
        public static final int tc_ios_dialog_cancel_btn_bg=0x7f020110;
        public static final int tc_ios_dialog_normal_btn_bg=0x7f020111;
        public static final int tc_ios_dialog_pressed_btn_bg=0x7f020112;
        public static final int tc_ios_normal_btn=0x7f020113;
        public static final int tc_ios_style_rounded_btn_blue_bg=0x7f020114;
        public static final int tc_ios_style_rounded_btn_blue_down=0x7f020115;
        public static final int tc_ios_style_rounded_btn_blue_up=0x7f020116;
        public static final int tc_ios_style_rounded_btn_grey_bg=0x7f020117;
        public static final int tc_ios_style_rounded_btn_grey_down=0x7f020118;
        public static final int tc_ios_style_rounded_btn_grey_up=0x7f020119;
        public static final int tc_no_anim_progress_cover_image=0x7f02011a;
        public static final int tc_no_anim_progress_image=0x7f02011b;
        public static final int tc_notification_failed=0x7f02011c;
        public static final int tc_notification_ing=0x7f02011d;
        public static final int tc_notification_success=0x7f02011e;
        public static final int tc_on=0x7f020120;
        public static final int tc_off=0x7f02011f;
        public static final int tc_progress1=0x7f020121;
        public static final int tc_progress10=0x7f020122;
        public static final int tc_progress11=0x7f020123;
        public static final int tc_progress12=0x7f020124;
        public static final int tc_progress2=0x7f020125;
        public static final int tc_progress3=0x7f020126;
        public static final int tc_progress4=0x7f020127;
        public static final int tc_progress5=0x7f020128;
        public static final int tc_progress6=0x7f020129;
        public static final int tc_progress7=0x7f02012a;
        public static final int tc_progress8=0x7f02012b;
        public static final int tc_progress9=0x7f02012c;
        public static final int tc_progress_animation=0x7f02012d;
        public static final int tc_progress_cover_image=0x7f02012e;
        public static final int tc_progress_pause_image=0x7f02012f;
        public static final int tc_recommend_mail=0x7f020130;
        public static final int tc_recommend_message=0x7f020131;
        public static final int tc_recommend_sina=0x7f020132;
        public static final int tc_recommend_tencent=0x7f020133;
        public static final int tc_recommend_weixin=0x7f020134;
        public static final int tc_recommend_weixin_timeline=0x7f020135;
        public static final int tc_round_rectangle=0x7f020136;
        public static final int tc_viewpager_bg=0x7f020137;
        public static final int title=0x7f020138;
        public static final int title_background=0x7f020139;
        public static final int refresh=0x7f0200eb;
        public static final int dialog_bg_normal=0x7f0200d0;
        public static final int dialog_bg_click=0x7f0200cf;
        public static final int dialog_cut_line=0x7f0200d3;
        public static final int dialog_split_h=0x7f0200d4;
        public static final int dialog_split_v=0x7f0200d5;
        public static final int dialog_button_submit=0x7f0200d2;
        public static final int dialog_button_colorlist=0x7f0200d1;
        public static final int refresh_button=0x7f0200ec;
        public static final int refresh_push=0x7f0200ed;
    }
    public static final class id {
        public static final int tc_simple_listview=0x7f0a002e;
        public static final int webView=0x7f0a0091;
        public static final int AlipayTitle=0x7f0a0092;
        public static final int btn_refresh=0x7f0a0093;
        public static final int dialog_title=0x7f0a0094;
        public static final int dialog_divider=0x7f0a0095;
        public static final int dialog_message=0x7f0a0096;
        public static final int dialog_content_view=0x7f0a0097;
        public static final int dialog_button_group=0x7f0a0098;
        public static final int left_button=0x7f0a0099;
        public static final int dialog_split_v=0x7f0a009a;
        public static final int right_button=0x7f0a009b;
        public static final int tc_action_bar=0x7f0a0030;
        public static final int tc_simple_listview_layout=0x7f0a002b;
        public static final int mainView=0x7f0a0090;
        public static final int tc_slide_fragment_above_container=0x7f0a0195;
        public static final int tc_slide_fragment_behind_container=0x7f0a0196;
        public static final int tc_simple_container=0x7f0a0194;
        public static final int tc_action_bar_statusbar_placeholder=0x7f0a0176;
        public static final int tc_action_bar_left_btn=0x7f0a0177;
        public static final int tc_action_bar_middle_container=0x7f0a0179;
        public static final int tc_action_bar_right_btn=0x7f0a0178;
        public static final int tc_action_bar_title=0x7f0a017a;
        public static final int tc_action_bar_left_msg_tip=0x7f0a017b;
        public static final int tc_action_bar_right_msg_tip=0x7f0a017c;
        public static final int tc_action_bar_right_progressbar=0x7f0a017d;
        public static final int tc_date_picker_cancel=0x7f0a017e;
        public static final int tc_date_picker_sure=0x7f0a017f;
        public static final int tc_date_picker_date=0x7f0a0180;
        public static final int tc_date_picker_day_count=0x7f0a0181;
        public static final int tc_date_picker_list_date=0x7f0a0182;
        public static final int tc_date_picker_list_day_count=0x7f0a0183;
        public static final int tc_date_picker_list_item_text=0x7f0a0184;
        public static final int tc_cover_layout=0x7f0a0185;
        public static final int tc_cover_app_logo=0x7f0a0186;
        public static final int tc_cover_tc_logo=0x7f0a0187;
        public static final int tc_cover_partner_logo=0x7f0a0188;
        public static final int tc_recommend_dialog_mail=0x7f0a0189;
        public static final int tc_recommend_dialog_message=0x7f0a018a;
        public static final int tc_recommend_dialog_sina=0x7f0a018b;
        public static final int tc_recommend_dialog_tencent_cell=0x7f0a018c;
        public static final int tc_recommend_dialog_tencent=0x7f0a018d;
        public static final int tc_recommend_dialog_weixin_cell=0x7f0a018e;
        public static final int tc_recommend_dialog_weixin=0x7f0a018f;
        public static final int tc_recommend_dialog_weixin_timeline_cell=0x7f0a0190;
        public static final int tc_recommend_dialog_weixin_timeline=0x7f0a0191;
        public static final int tc_recommend_dialog_cancel=0x7f0a0192;
        public static final int tc_simple_webview_layout=0x7f0a0193;
        public static final int tc_webview=0x7f0a0197;
        public static final int tc_webview_bad_net=0x7f0a0198;
        public static final int tc_webview_bad_net_refresh=0x7f0a0199;
        public static final int tc_webview_loading=0x7f0a019a;
    }
    public static final class layout {
        public static final int tc_slide_fragment_above_container=0x7f03004d;
        public static final int tc_slide_fragment_behind_container=0x7f03004e;
        public static final int tc_simple_container_layout=0x7f03004a;
        public static final int tc_simple_listview_layout=0x7f03004b;
        public static final int tc_booking_date_picker_list_item=0x7f030046;
        public static final int tc_recommend_dialog=0x7f030049;
        public static final int tc_booking_date_picker=0x7f030045;
        public static final int tc_cover_activity=0x7f030047;
        public static final int tc_loading_footer=0x7f030048;
        public static final int tc_simple_tclistview_layout=0x7f03004c;
        public static final int tc_webview_fragment_layout=0x7f03004f;
        public static final int alipay=0x7f030017;
        public static final int alipay_title=0x7f030018;
        public static final int dialog_alert=0x7f030019;
        public static final int tc_action_bar=0x7f030044;
    }
    public static final class string {
        public static final int confirm_title=0x7f070000;
        public static final int ensure=0x7f070001;
        public static final int cancel=0x7f070002;
        public static final int content_description_icon=0x7f070003;
        public static final int refresh=0x7f070004;
        public static final int processing=0x7f070005;
        public static final int download=0x7f070006;
        public static final int download_fail=0x7f070007;
        public static final int cancel_install_alipay=0x7f070009;
        public static final int cancel_install_msp=0x7f070008;
        public static final int redo=0x7f07000a;
        public static final int install_msp=0x7f07000b;
        public static final int install_alipay=0x7f07000c;
        public static final int tc_sina_weibo=0x7f07000e;
        public static final int tc_tencent_weibo=0x7f07000f;
        public static final int tc_bind_success=0x7f070010;
        public static final int tc_bind_failed=0x7f070011;
        public static final int tc_share_success=0x7f070012;
        public static final int tc_share_failed=0x7f070013;
        public static final int tc_get_friends_success=0x7f070014;
        public static final int tc_get_friends_failed=0x7f070015;
        public static final int tc_access_token_invalid=0x7f070016;
        public static final int tc_weixin_not_support=0x7f070017;
        public static final int tc_weixin_timeline_not_support=0x7f070018;
        public static final int tc_mail=0x7f070019;
        public static final int tc_message=0x7f07001a;
        public static final int tc_weixin=0x7f07001b;
        public static final int tc_weixin_timeline=0x7f07001c;
        public static final int tc_loading_text=0x7f07001d;
        public static final int tc_db_select_item_by_id=0x7f07001e;
        public static final int tc_db_delete_item_by_id=0x7f07001f;
        public static final int tc_db_select_all=0x7f070020;
        public static final int tc_db_delete_all=0x7f070021;
        public static final int tc_second_format=0x7f070022;
        public static final int tc_minute_format=0x7f070023;
        public static final int tc_hour_format=0x7f070024;
        public static final int tc_day_format=0x7f070025;
        public static final int tc_week_format=0x7f070026;
        public static final int tc_month_format=0x7f070027;
        public static final int tc_year_format=0x7f070028;
        public static final int tc_notification_send_ing=0x7f070029;
        public static final int tc_notification_send_failed_and_save=0x7f07002a;
        public static final int tc_notification_send_failed=0x7f07002b;
        public static final int tc_notification_send_success=0x7f07002c;
        public static final int tc_notification_unzip_ing=0x7f07002d;
        public static final int tc_notification_unzip_failed=0x7f07002e;
        public static final int tc_notification_unzip_success=0x7f07002f;
        public static final int tc_notification_repost_ing=0x7f070030;
        public static final int tc_notification_repost_failed=0x7f070031;
        public static final int tc_notification_repost_success=0x7f070032;
        public static final int tc_notification_download_failed=0x7f070033;
        public static final int tc_booking_date_pick_d_n=0x7f070035;
        public static final int tc_booking_date_pick_m_d=0x7f070034;
        public static final int tc_exit_dialog_msg=0x7f07000d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int AlertDialog=0x7f080002;
        public static final int tc_app_theme=0x7f080003;
        public static final int tc_recommend_dialog_cell=0x7f080004;
        public static final int tc_recommend_dialog_icon=0x7f080005;
        public static final int tc_recommend_dialog_text=0x7f080006;
        public static final int tc_bg_dim_disable_dialog=0x7f080007;
        public static final int tc_bg_dim_enable_dialog=0x7f080008;
        public static final int tc_action_bar_updating_progressbar=0x7f080009;
        public static final int tc_listview_style=0x7f08000a;
    }
    public static final class styleable {
        /**  Attributes that can be used with a TCCompass.
           @see #TCCompass_compass_background
           @see #TCCompass_compass_src
         */
        public static final int[] TCCompass={
            0x7f010005, 0x7f010006
        };
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#compass_background}
          attribute's value can be found in the {@link #TCCompass} array.
          @see #TCCompass
        */
        public static final int TCCompass_compass_background=1;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#compass_src}
          attribute's value can be found in the {@link #TCCompass} array.
          @see #TCCompass
        */
        public static final int TCCompass_compass_src=0;
        /**  Attributes that can be used with a TCImageView.
           @see #TCImageView_cornerRadius
           @see #TCImageView_cropToView
         */
        public static final int[] TCImageView={
            0x7f010007, 0x7f010008
        };
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#cornerRadius}
          attribute's value can be found in the {@link #TCImageView} array.
          @see #TCImageView
        */
        public static final int TCImageView_cornerRadius=0;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#cropToView}
          attribute's value can be found in the {@link #TCImageView} array.
          @see #TCImageView
        */
        public static final int TCImageView_cropToView=1;
        /**  Attributes that can be used with a TCProgressBar.
           @see #TCProgressBar_cover_image
           @see #TCProgressBar_is_animation
           @see #TCProgressBar_pause_image
           @see #TCProgressBar_proresss_animation
           @see #TCProgressBar_proresss_image
         */
        public static final int[] TCProgressBar={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#cover_image}
          attribute's value can be found in the {@link #TCProgressBar} array.
          @see #TCProgressBar
        */
        public static final int TCProgressBar_cover_image=3;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#is_animation}
          attribute's value can be found in the {@link #TCProgressBar} array.
          @see #TCProgressBar
        */
        public static final int TCProgressBar_is_animation=0;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#pause_image}
          attribute's value can be found in the {@link #TCProgressBar} array.
          @see #TCProgressBar
        */
        public static final int TCProgressBar_pause_image=4;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#proresss_animation}
          attribute's value can be found in the {@link #TCProgressBar} array.
          @see #TCProgressBar
        */
        public static final int TCProgressBar_proresss_animation=1;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#proresss_image}
          attribute's value can be found in the {@link #TCProgressBar} array.
          @see #TCProgressBar
        */
        public static final int TCProgressBar_proresss_image=2;
        /**  Attributes that can be used with a TCProgressbarImageView.
           @see #TCProgressbarImageView_defaultImage
           @see #TCProgressbarImageView_mCornerRadius
         */
        public static final int[] TCProgressbarImageView={
            0x7f010009, 0x7f01000a
        };
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#defaultImage}
          attribute's value can be found in the {@link #TCProgressbarImageView} array.
          @see #TCProgressbarImageView
        */
        public static final int TCProgressbarImageView_defaultImage=1;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#mCornerRadius}
          attribute's value can be found in the {@link #TCProgressbarImageView} array.
          @see #TCProgressbarImageView
        */
        public static final int TCProgressbarImageView_mCornerRadius=0;
        /**  Attributes that can be used with a TCViewPagerIndicator.
           @see #TCViewPagerIndicator_circle_background
           @see #TCViewPagerIndicator_circle_gap
           @see #TCViewPagerIndicator_circle_radius
           @see #TCViewPagerIndicator_circle_selected_background
         */
        public static final int[] TCViewPagerIndicator={
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e
        };
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#circle_background}
          attribute's value can be found in the {@link #TCViewPagerIndicator} array.
          @see #TCViewPagerIndicator
        */
        public static final int TCViewPagerIndicator_circle_background=2;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#circle_gap}
          attribute's value can be found in the {@link #TCViewPagerIndicator} array.
          @see #TCViewPagerIndicator
        */
        public static final int TCViewPagerIndicator_circle_gap=1;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#circle_radius}
          attribute's value can be found in the {@link #TCViewPagerIndicator} array.
          @see #TCViewPagerIndicator
        */
        public static final int TCViewPagerIndicator_circle_radius=0;
        /**
          <p>This symbol is the offset where the {@link com.tc.R.attr#circle_selected_background}
          attribute's value can be found in the {@link #TCViewPagerIndicator} array.
          @see #TCViewPagerIndicator
        */
        public static final int TCViewPagerIndicator_circle_selected_background=3;
    };
}
