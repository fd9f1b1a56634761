package com.pelravia;

/**
 *  managed the resouces
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int back_gray=0x7f020001;
        public static final int bg_select=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int load=0x7f020004;
        public static final int main=0x7f020005;
        public static final int no_image=0x7f020006;
        public static final int title_bg=0x7f020007;
        public static final int title_msg_bg=0x7f020008;
        public static final int web_result_title_bg=0x7f020009;
        public static final int web_results_bg=0x7f02000a;
    }
    public static final class id {
        public static final int ItemImage=0x7f060001;
        public static final int ItemLink=0x7f060004;
        public static final int ItemText=0x7f060003;
        public static final int ItemTitle=0x7f060002;
        public static final int LinearLayout01=0x7f060005;
        public static final int RelativeLayout01=0x7f060000;
        public static final int TextSearchListView=0x7f060006;
        public static final int title=0x7f060007;
    }
    public static final class layout {
        public static final int back_button_bg=0x7f030000;
        public static final int history_list_item=0x7f030001;
        public static final int imageitem=0x7f030002;
        public static final int list_bg=0x7f030003;
        public static final int list_item=0x7f030004;
        public static final int main=0x7f030005;
        public static final int textsearch_item=0x7f030006;
        public static final int textsearch_listview=0x7f030007;
        public static final int title=0x7f030008;
        public static final int web_results_item=0x7f030009;
    }
    public static final class raw {
        public static final int beep=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
