package com.umeng.socialize.core;

/**
 * R 类中纪录了SDK中用到的资源文件的id常量。
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int umeng_socialize_back_icon = 0x7f080107;
        public static final int umeng_socialize_btn_bg = 0x7f080108;
        public static final int umeng_socialize_copy = 0x7f080109;
        public static final int umeng_socialize_copyurl = 0x7f08010a;
        public static final int umeng_socialize_delete = 0x7f08010b;
        public static final int umeng_socialize_edit_bg = 0x7f08010c;
        public static final int umeng_socialize_menu_default = 0x7f08010e;
        public static final int umeng_socialize_more = 0x7f08010f;
        public static final int umeng_socialize_share_music = 0x7f080110;
        public static final int umeng_socialize_share_video = 0x7f080111;
        public static final int umeng_socialize_share_web = 0x7f080112;

    }

    public static final class id {
        private id() {
        }

        public static final int progress_bar_parent = 0x7f0901d6;
        public static final int root = 0x7f0901e9;
        public static final int socialize_image_view = 0x7f09022b;
        public static final int socialize_text_view = 0x7f09022c;
        public static final int umeng_back = 0x7f0902b6;
        public static final int umeng_del = 0x7f0902b7;
        public static final int umeng_image_edge = 0x7f0902b8;
        public static final int umeng_share_btn = 0x7f0902b9;
        public static final int umeng_share_icon = 0x7f0902ba;
        public static final int umeng_socialize_follow = 0x7f0902bb;
        public static final int umeng_socialize_follow_check = 0x7f0902bc;
        public static final int umeng_socialize_share_bottom_area = 0x7f0902bd;
        public static final int umeng_socialize_share_edittext = 0x7f0902be;
        public static final int umeng_socialize_share_titlebar = 0x7f0902bf;
        public static final int umeng_socialize_share_word_num = 0x7f0902c0;
        public static final int umeng_socialize_titlebar = 0x7f0902c1;
        public static final int umeng_title = 0x7f0902c2;
        public static final int umeng_web_title = 0x7f0902c3;
        public static final int webView = 0x7f0902cf;

    }

    public static final class layout {
        private layout() {
        }

        public static final int socialize_share_menu_item = 0x7f0c00a4;
        public static final int umeng_socialize_oauth_dialog = 0x7f0c00b6;
        public static final int umeng_socialize_share = 0x7f0c00b7;

    }

    public static final class string {
        private string() {
        }

        public static final int umeng_socialize_sharetodouban = 0x7f100097;
        public static final int umeng_socialize_sharetolinkin = 0x7f100098;
        public static final int umeng_socialize_sharetorenren = 0x7f100099;
        public static final int umeng_socialize_sharetosina = 0x7f10009a;
        public static final int umeng_socialize_sharetotencent = 0x7f10009b;
        public static final int umeng_socialize_sharetotwitter = 0x7f10009c;

    }

    public static final class style {
        private style() {
        }

        public static final int Theme_UMDefault = 0x7f1101d7;
        public static final int umeng_socialize_popup_dialog = 0x7f1102d4;

    }
}
