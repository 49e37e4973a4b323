package com.example.cpspowerprobe;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int ExtraValues=0x7f050002;
        public static final int Labels=0x7f050001;
        public static final int Values=0x7f050000;
    }
    public static final class drawable {
        public static final int custom_progress=0x7f020000;
        public static final int ic_action_search=0x7f020001;
        public static final int ic_cps=0x7f020002;
    }
    public static final class id {
        public static final int LinLayoutLand=0x7f0a0005;
        public static final int RelLayoutLand=0x7f0a0004;
        public static final int RelativeLayout1=0x7f0a0000;
        public static final int TextView01=0x7f0a000e;
        public static final int TextView02=0x7f0a0008;
        public static final int TextView03=0x7f0a0006;
        public static final int TextView04=0x7f0a000a;
        public static final int TextView05=0x7f0a0010;
        public static final int btnCalDefault=0x7f0a0014;
        public static final int btnCalOk=0x7f0a0015;
        public static final int btnCalRead=0x7f0a0012;
        public static final int btnCalWrite=0x7f0a0013;
        public static final int fragment1=0x7f0a0001;
        public static final int fragment2=0x7f0a0002;
        public static final int menu_about=0x7f0a0023;
        public static final int menu_cal=0x7f0a0020;
        public static final int menu_dev_info=0x7f0a0022;
        public static final int menu_filter=0x7f0a0021;
        public static final int menu_zero=0x7f0a001f;
        public static final int prgAC=0x7f0a001a;
        public static final int prgDC=0x7f0a0019;
        public static final int textView1=0x7f0a000c;
        public static final int textView2=0x7f0a001e;
        public static final int txtAC=0x7f0a001c;
        public static final int txtAcOffset=0x7f0a000d;
        public static final int txtAcScale=0x7f0a000f;
        public static final int txtAcScale2=0x7f0a0011;
        public static final int txtDC=0x7f0a001b;
        public static final int txtDcOffset=0x7f0a0007;
        public static final int txtDcScale=0x7f0a0009;
        public static final int txtDcScale2=0x7f0a000b;
        public static final int txtMax=0x7f0a0017;
        public static final int txtMin=0x7f0a0016;
        public static final int txtStatus=0x7f0a0003;
        public static final int txtTemp=0x7f0a0018;
        public static final int txtTest=0x7f0a001d;
    }
    public static final class integer {
        public static final int valMaxLines=0x7f060000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int cal_dialog_layout=0x7f030001;
        public static final int fragment_extra=0x7f030002;
        public static final int fragment_main=0x7f030003;
    }
    public static final class menu {
        public static final int activity_main=0x7f090000;
    }
    public static final class string {
        public static final int about_msg=0x7f07000c;
        public static final int acoffset=0x7f070018;
        public static final int acscale=0x7f070019;
        public static final int acscale2=0x7f070020;
        public static final int app_name=0x7f070000;
        public static final int btn_enum=0x7f070003;
        public static final int cal_default=0x7f07001c;
        public static final int cal_ok=0x7f07001d;
        public static final int cal_read=0x7f07001a;
        public static final int cal_write=0x7f07001b;
        public static final int connected=0x7f070011;
        public static final int cps_logo=0x7f070009;
        public static final int dcoffset=0x7f070016;
        public static final int dcscale=0x7f070017;
        public static final int dcscale2=0x7f07001f;
        public static final int dcscale22=0x7f070021;
        public static final int enum_no_data=0x7f070004;
        public static final int error=0x7f07000f;
        public static final int ledon=0x7f070005;
        public static final int menu_about=0x7f07000a;
        public static final int menu_cal=0x7f07001e;
        public static final int menu_dev_info=0x7f070013;
        public static final int menu_filter=0x7f070015;
        public static final int menu_quit=0x7f07000b;
        public static final int menu_settings=0x7f070001;
        public static final int menu_zero=0x7f070014;
        public static final int notConnected=0x7f070010;
        public static final int readBtn=0x7f070006;
        public static final int stateUnknown=0x7f070007;
        public static final int title_activity_main=0x7f070002;
        public static final int toggleled=0x7f070008;
        public static final int valueDefault=0x7f070012;
        public static final int voltageac=0x7f07000e;
        public static final int voltagedc=0x7f07000d;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
    }
}
