package tw.org.taltalix.mmss.cproject;

public final class R {
    public static final class array {
        public static final int features = 0x7f040000;
    }
    public static final class attr {
    }
    public static final class dimen {
        /**  
		 頻道列的寬度（Landscape） 
        */
        public static final int chlist_height = 0x7f050001;
        /**  
		 頻道列的高度（Portrait） 
        */
        public static final int chlist_width = 0x7f050000;
        /**  
		 播放列表的高度
        */
        public static final int plist_height = 0x7f050002;
        /**  
		 播放列表左方與圖片的間距 
        */
        public static final int plist_margin = 0x7f050004;
        /**  
		 播放列表的寬度
        */
        public static final int plist_width = 0x7f050003;
    }
    public static final class drawable {
        public static final int arrow_left = 0x7f020000;
        public static final int arrow_right = 0x7f020001;
        public static final int back = 0x7f020002;
        public static final int front = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int seek_bar_base = 0x7f020005;
        public static final int shape = 0x7f020006;
    }
    public static final class id {
        public static final int absinfo = 0x7f080004;
        public static final int ad_player = 0x7f080013;
        public static final int arrow = 0x7f080002;
        public static final int category = 0x7f080008;
        public static final int channel_list = 0x7f080017;
        public static final int chlist = 0x7f080007;
        public static final int chno = 0x7f080014;
        public static final int detail = 0x7f080005;
        public static final int frame = 0x7f080011;
        public static final int image = 0x7f08000e;
        public static final int inner_frame = 0x7f08000d;
        public static final int item_detail = 0x7f08000a;
        public static final int item_detail_container = 0x7f080000;
        public static final int item_list = 0x7f080001;
        public static final int log = 0x7f080016;
        public static final int name = 0x7f080010;
        public static final int outer_frame = 0x7f08000c;
        public static final int program_list = 0x7f080009;
        public static final int seekbar = 0x7f080006;
        public static final int speed = 0x7f080015;
        public static final int text = 0x7f08000b;
        public static final int time = 0x7f08000f;
        public static final int timeline = 0x7f080003;
        public static final int video = 0x7f080012;
    }
    public static final class layout {
        public static final int activity_item_detail = 0x7f030000;
        public static final int activity_item_list = 0x7f030001;
        public static final int channel_info = 0x7f030002;
        public static final int channel_list = 0x7f030003;
        public static final int fragment_item_detail = 0x7f030004;
        public static final int li_chlist = 0x7f030005;
        public static final int li_program = 0x7f030006;
        public static final int li_proto = 0x7f030007;
        public static final int play_channel = 0x7f030008;
    }
    public static final class string {
        public static final int all = 0x7f060002;
        public static final int app_name = 0x7f060000;
        public static final int title_item_detail = 0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
        public static final int ChannelListTextView = 0x7f070002;
    }
}
