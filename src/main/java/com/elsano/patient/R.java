package com.elsano.patient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int bottom_in=0x7f040000;
        public static final int bottom_out=0x7f040001;
        public static final int image_pop_in=0x7f040002;
        public static final int push_bottom_in=0x7f040003;
        public static final int push_bottom_out=0x7f040004;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int province_line_border=0x7f060000;
    }
    public static final class drawable {
        public static final int dialog_bottom_bg=0x7f020000;
        public static final int ecgbutton=0x7f020001;
        public static final int grid_background=0x7f020002;
        public static final int ic_action_discard_dark=0x7f020003;
        public static final int ic_action_discard_light=0x7f020004;
        public static final int ic_action_done_dark=0x7f020005;
        public static final int ic_action_done_light=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int image_bg=0x7f020009;
        public static final int loading_icon=0x7f02000a;
        public static final int screen=0x7f02000b;
        public static final int wheel_bg=0x7f02000c;
        public static final int wheel_val=0x7f02000d;
        public static final int white=0x7f02000e;
        public static final int black50=0x7f02000f;
        public static final int black=0x7f020010;
    }
    public static final class id {
        public static final int actionbar_discard=0x7f090000;
        public static final int actionbar_discard_textview=0x7f090001;
        public static final int actionbar_done=0x7f090002;
        public static final int actionbar_done_textview=0x7f090003;
        public static final int ll=0x7f090004;
        public static final int button1=0x7f090005;
        public static final int button2=0x7f090006;
        public static final int content=0x7f090007;
        public static final int collectview=0x7f090008;
        public static final int ll_positive=0x7f090009;
        public static final int positiveButton=0x7f09000a;
        public static final int EcgCloseBlock=0x7f09000b;
        public static final int EcgCloseButton=0x7f09000c;
        public static final int gridview=0x7f09000d;
        public static final int year=0x7f09000e;
        public static final int month=0x7f09000f;
        public static final int day=0x7f090010;
        public static final int time=0x7f090011;
        public static final int min=0x7f090012;
        public static final int sec=0x7f090013;
    }
    public static final class layout {
        public static final int actionbar_custom_view_done_discard=0x7f030000;
        public static final int actionbar_discard_button=0x7f030001;
        public static final int actionbar_done_button=0x7f030002;
        public static final int datepicker=0x7f030003;
        public static final int dialog_normal_layout=0x7f030004;
        public static final int ecgcanvas=0x7f030005;
        public static final int multiselectorgrid=0x7f030006;
        public static final int wheel_date_picker=0x7f030007;
        public static final int wheel_date_picker2=0x7f030008;
    }
    public static final class string {
        public static final int multi_app_name=0x7f070000;
        public static final int free_version_label=0x7f070001;
        public static final int error_database=0x7f070002;
        public static final int requesting_thumbnails=0x7f070003;
        public static final int discard=0x7f070004;
        public static final int done=0x7f070005;
        public static final int app_name=0x7f070006;
        public static final int launcher_name=0x7f070007;
        public static final int activity_name=0x7f070008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int text_15_ffffff_sdw=0x7f080003;
        public static final int sdw_79351b=0x7f080004;
        public static final int MyTheme=0x7f080005;
        public static final int AnimBottom=0x7f080002;
    }
    public static final class xml {
        public static final int config=0x7f050000;
    }
}
