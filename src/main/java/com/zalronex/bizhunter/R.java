package com.zalronex.bizhunter;

public final class R {
    public static final class attr {
        /** <p>May be a reference to another resource, in the form
<code>"@[+][<i>package</i>:]<i>type</i>/<i>name</i></code> or
a theme attribute in the form
<code>"?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
<p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a string value, using '\\' escapes to escape quotes, etc.
<p>May be an enumerated value, specified as an integer number
or one of the values in the constant set.

         */
        public static final int buttonBarButtonStyle=0x7f010001;
        /** <p>May be a reference to another resource, in the form
<code>"@[+][<i>package</i>:]<i>type</i>/<i>name</i></code> or
a theme attribute in the form
<code>"?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
<p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a string value, using '\\' escapes to escape quotes, etc.
<p>May be an enumerated value, specified as an integer number
or one of the values in the constant set.

         */
        public static final int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int camera_icon=0x7f020000;
        public static final int confirm_icon=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int list_icon=0x7f020003;
    }
    public static final class id {
        public static final int acc_btn_original_pic=0x7f09000e;
        public static final int acc_btn_update=0x7f09000f;
        public static final int acc_datepicker_date=0x7f090005;
        public static final int acc_edt_address=0x7f090004;
        public static final int acc_edt_area=0x7f090002;
        public static final int acc_edt_city=0x7f090003;
        public static final int acc_edt_desc=0x7f090001;
        public static final int acc_edt_fenbao=0x7f090009;
        public static final int acc_edt_hope=0x7f09000d;
        public static final int acc_edt_intro=0x7f09000c;
        public static final int acc_edt_jiafang=0x7f090007;
        public static final int acc_edt_jianli=0x7f09000a;
        public static final int acc_edt_shejian=0x7f09000b;
        public static final int acc_edt_total_size=0x7f090006;
        public static final int acc_edt_zhongbao=0x7f090008;
        public static final int action_forgot_password=0x7f090037;
        public static final int action_settings=0x7f090036;
        public static final int amc_btn_original_pic=0x7f090026;
        public static final int amc_btn_update=0x7f090027;
        public static final int amc_edt_address=0x7f09001c;
        public static final int amc_edt_area=0x7f09001a;
        public static final int amc_edt_city=0x7f09001b;
        public static final int amc_edt_desc=0x7f090019;
        public static final int amc_edt_fenbao=0x7f090021;
        public static final int amc_edt_finish_date=0x7f09001d;
        public static final int amc_edt_hope=0x7f090025;
        public static final int amc_edt_intro=0x7f090024;
        public static final int amc_edt_jiafang=0x7f09001f;
        public static final int amc_edt_jianli=0x7f090022;
        public static final int amc_edt_shejian=0x7f090023;
        public static final int amc_edt_total_size=0x7f09001e;
        public static final int amc_edt_zhongbao=0x7f090020;
        public static final int atc_txt_title=0x7f090035;
        public static final int atcp_txt_title=0x7f090033;
        public static final int captureimage_album_button=0x7f09002a;
        public static final int captureimage_button=0x7f090029;
        public static final int email=0x7f090012;
        public static final int footer_layout=0x7f09002d;
        public static final int identification_layout=0x7f090032;
        public static final int image_upload_button=0x7f09002e;
        public static final int imagecaptured=0x7f09002c;
        public static final int list=0x7f090034;
        public static final int login=0x7f090014;
        public static final int login_form=0x7f090000;
        public static final int login_status=0x7f090010;
        public static final int login_status_message=0x7f090011;
        public static final int password=0x7f090013;
        public static final int photo_form=0x7f090028;
        public static final int prepare_upload_image_layout=0x7f09002b;
        public static final int select_chance_button=0x7f090016;
        public static final int select_chance_list_button=0x7f090018;
        public static final int select_exist_button=0x7f090017;
        public static final int sign_in_button=0x7f090015;
        public static final int upload_file_progress_bar=0x7f090030;
        public static final int upload_file_progress_text=0x7f090031;
        public static final int upload_image_progress_layout=0x7f09002f;
    }
    public static final class layout {
        public static final int activity_create_chance=0x7f030000;
        public static final int activity_login=0x7f030001;
        public static final int activity_main_menu=0x7f030002;
        public static final int activity_modify_chance=0x7f030003;
        public static final int activity_photoselect=0x7f030004;
        public static final int activity_to_confirm_photos=0x7f030005;
        public static final int activity_total_chance=0x7f030006;
    }
    public static final class menu {
        public static final int create_chance=0x7f080000;
        public static final int login=0x7f080001;
        public static final int modify_chance=0x7f080002;
        public static final int to_confirm_photos=0x7f080003;
        public static final int total_chance=0x7f080004;
    }
    public static final class string {
        public static final int action_forgot_password=0x7f06000e;
        public static final int action_main_menu_chance_list=0x7f060016;
        public static final int action_main_menu_exist_list=0x7f060015;
        public static final int action_main_menu_select_chance=0x7f060014;
        public static final int action_photo_album=0x7f060019;
        public static final int action_photo_select=0x7f060017;
        public static final int action_photo_upload=0x7f060018;
        public static final int action_settings=0x7f060005;
        public static final int action_sign_in_register=0x7f06000c;
        public static final int action_sign_in_short=0x7f06000d;
        public static final int app_name=0x7f060000;
        public static final int dummy_button=0x7f060002;
        public static final int dummy_content=0x7f060003;
        public static final int error_field_required=0x7f060013;
        public static final int error_incorrect_password=0x7f060012;
        public static final int error_invalid_email=0x7f060010;
        public static final int error_invalid_password=0x7f060011;
        public static final int hello_world=0x7f060006;
        public static final int login_progress_signing_in=0x7f06000f;
        public static final int prompt_email=0x7f06000a;
        public static final int prompt_password=0x7f06000b;
        public static final int title_activity_create_chance=0x7f060004;
        public static final int title_activity_modify_chance=0x7f060008;
        public static final int title_activity_photo_select=0x7f060001;
        public static final int title_activity_to_confirm_photos=0x7f060007;
        public static final int title_activity_total_chance=0x7f060009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int LoginFormContainer=0x7f070002;
        public static final int FullscreenTheme=0x7f070003;
        public static final int ButtonBar=0x7f070004;
        public static final int ButtonBarButton=0x7f070005;
        public static final int FullscreenActionBarStyle=0x7f070006;
    }
    public static final class styleable {
        /** Attributes that can be used with a ButtonBarContainerTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarButtonStyle com.zalronex.bizhunter:buttonBarButtonStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarStyle com.zalronex.bizhunter:buttonBarStyle}</code></td><td></td></tr>
           </table>
           @see #ButtonBarContainerTheme_buttonBarButtonStyle
           @see #ButtonBarContainerTheme_buttonBarStyle
         */
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.zalronex.bizhunter.R.attr#buttonBarButtonStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.


          <p>May be a reference to another resource, in the form
<code>"@[+][<i>package</i>:]<i>type</i>/<i>name</i></code> or
a theme attribute in the form
<code>"?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
<p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a string value, using '\\' escapes to escape quotes, etc.
<p>May be an enumerated value, specified as an integer number
or one of the values in the constant set.
   @attr name com.zalronex.bizhunter:buttonBarButtonStyle
        */
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        /**
          <p>This symbol is the offset where the {@link com.zalronex.bizhunter.R.attr#buttonBarStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.


          <p>May be a reference to another resource, in the form
<code>"@[+][<i>package</i>:]<i>type</i>/<i>name</i></code> or
a theme attribute in the form
<code>"?[<i>package</i>:][<i>type</i>/]<i>name</i>"</code>.
<p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a string value, using '\\' escapes to escape quotes, etc.
<p>May be an enumerated value, specified as an integer number
or one of the values in the constant set.
   @attr name com.zalronex.bizhunter:buttonBarStyle
        */
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    };
}
