package com.prireto.eyecontrol;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f040001;
        public static final int calibration_dot_color=0x7f040002;
        public static final int eye_iris_color=0x7f040006;
        public static final int eye_pupil_color=0x7f040007;
        public static final int eye_sclera_color=0x7f040005;
        public static final int progress_bar_color=0x7f040004;
        public static final int seperation_line_color=0x7f040003;
        public static final int text_color=0x7f040000;
    }
    public static final class drawable {
        public static final int prireto=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int button1=0x7f07000b;
        public static final int button3=0x7f070007;
        public static final int button_to_prank=0x7f070009;
        public static final int byDrip=0x7f07000c;
        public static final int imageView1=0x7f070005;
        public static final int layout=0x7f070000;
        public static final int preview=0x7f070001;
        public static final int surfaceViewCalibration=0x7f070003;
        public static final int surfaceViewCamera=0x7f070002;
        public static final int textView1=0x7f070004;
        public static final int textView2=0x7f070006;
        public static final int textView3=0x7f07000a;
        public static final int view1=0x7f070008;
    }
    public static final class layout {
        public static final int calibration=0x7f030000;
        public static final int final_view=0x7f030001;
        public static final int new_welcome=0x7f030002;
        public static final int welcome=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int begin_calibration_button_text=0x7f05000e;
        public static final int brought_to_you_by=0x7f05000f;
        public static final int calibration_0_0=0x7f050010;
        public static final int calibration_0_1=0x7f050011;
        public static final int calibration_0_2=0x7f050012;
        public static final int calibration_0_3=0x7f050013;
        public static final int calibration_1_0=0x7f050014;
        public static final int calibration_2_0=0x7f050015;
        public static final int calibration_2_1=0x7f050016;
        public static final int calibration_2_2=0x7f050017;
        public static final int calibration_2_3=0x7f050018;
        public static final int calibration_2_4=0x7f050019;
        public static final int calibration_3_0=0x7f05001a;
        public static final int calibration_3_1=0x7f05001b;
        public static final int error_open_camera=0x7f050005;
        public static final int error_open_camera_2=0x7f050006;
        public static final int final_share_app=0x7f05001e;
        public static final int final_subtitle=0x7f05001d;
        public static final int final_title=0x7f05001c;
        public static final int saved_image_description=0x7f050002;
        public static final int saved_image_title=0x7f050001;
        public static final int share_subject=0x7f050003;
        public static final int share_text=0x7f050004;
        public static final int take_to_prireto=0x7f050008;
        public static final int take_to_prank=0x7f050007;
        public static final int welcome_details=0x7f05000d;
        public static final int welcome_new_details=0x7f050009;
        public static final int welcome_subtitle=0x7f05000c;
        public static final int welcome_subtitle_two_lines=0x7f05000b;
        public static final int welcome_title=0x7f05000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
