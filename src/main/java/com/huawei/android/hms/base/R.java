package com.huawei.android.hms.base;

public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static final int app_name = 2131886601;
        public static final int hms_abort = 2131887600;
        public static final int hms_abort_message = 2131887601;
        public static final int hms_base_google = 2131887602;
        public static final int hms_base_vmall = 2131887603;
        public static final int hms_bindfaildlg_message = 2131887604;
        public static final int hms_bindfaildlg_title = 2131887605;
        public static final int hms_cancel = 2131887606;
        public static final int hms_check_failure = 2131887607;
        public static final int hms_check_no_update = 2131887608;
        public static final int hms_checking = 2131887609;
        public static final int hms_confirm = 2131887610;
        public static final int hms_download_failure = 2131887611;
        public static final int hms_download_no_space = 2131887612;
        public static final int hms_download_retry = 2131887613;
        public static final int hms_downloading = 2131887614;
        public static final int hms_downloading_loading = 2131887615;
        public static final int hms_downloading_new = 2131887616;
        public static final int hms_gamebox_name = 2131887617;
        public static final int hms_install = 2131887618;
        public static final int hms_install_message = 2131887619;
        public static final int hms_retry = 2131887623;
        public static final int hms_update = 2131887624;
        public static final int hms_update_continue = 2131887625;
        public static final int hms_update_message = 2131887626;
        public static final int hms_update_message_new = 2131887627;
        public static final int hms_update_nettype = 2131887628;
        public static final int hms_update_title = 2131887629;
        public static final int upsdk_app_dl_installing = 2131889824;
        public static final int upsdk_app_download_info_new = 2131889825;
        public static final int upsdk_app_size = 2131889826;
        public static final int upsdk_app_version = 2131889827;
        public static final int upsdk_cancel = 2131889828;
        public static final int upsdk_checking_update_prompt = 2131889829;
        public static final int upsdk_choice_update = 2131889830;
        public static final int upsdk_connect_server_fail_prompt_toast = 2131889831;
        public static final int upsdk_detail = 2131889832;
        public static final int upsdk_getting_message_fail_prompt_toast = 2131889833;
        public static final int upsdk_install = 2131889834;
        public static final int upsdk_no_available_network_prompt_toast = 2131889835;
        public static final int upsdk_ota_app_name = 2131889836;
        public static final int upsdk_ota_cancel = 2131889837;
        public static final int upsdk_ota_force_cancel_new = 2131889838;
        public static final int upsdk_ota_notify_updatebtn = 2131889839;
        public static final int upsdk_ota_title = 2131889840;
        public static final int upsdk_storage_utils = 2131889841;
        public static final int upsdk_store_url = 2131889842;
        public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131889843;
        public static final int upsdk_third_app_dl_install_failed = 2131889844;
        public static final int upsdk_third_app_dl_sure_cancel_download = 2131889845;
        public static final int upsdk_update_check_no_new_version = 2131889846;
        public static final int upsdk_updating = 2131889847;
    }

    public static final class style {
        private style() { }
        public static final int upsdkDlDialog = 2131952436;
    }

    public static final class color {
        private color() { }
        public static final int emui_color_gray_1 = 2131100054;
        public static final int emui_color_gray_10 = 2131100055;
        public static final int emui_color_gray_7 = 2131100056;
        public static final int upsdk_blue_text_007dff = 2131100399;
        public static final int upsdk_category_button_select_pressed = 2131100400;
        public static final int upsdk_color_gray_1 = 2131100401;
        public static final int upsdk_color_gray_10 = 2131100402;
        public static final int upsdk_color_gray_7 = 2131100403;
        public static final int upsdk_white = 2131100404;
    }

    public static final class dimen {
        private dimen() { }
        public static final int upsdk_margin_l = 2131165925;
        public static final int upsdk_margin_m = 2131165926;
        public static final int upsdk_margin_xs = 2131165927;
        public static final int upsdk_master_body_2 = 2131165928;
        public static final int upsdk_master_subtitle = 2131165929;
    }

    public static final class layout {
        private layout() { }
        public static final int activity_endisable_service = 2131558446;
        public static final int hms_download_progress = 2131558618;
        public static final int upsdk_app_dl_progress_dialog = 2131558898;
        public static final int upsdk_ota_update_view = 2131558899;
    }

    public static final class drawable {
        private drawable() { }
        public static final int upsdk_btn_emphasis_normal_layer = 2131231832;
        public static final int upsdk_cancel_bg = 2131231833;
        public static final int upsdk_cancel_normal = 2131231834;
        public static final int upsdk_cancel_pressed_bg = 2131231835;
        public static final int upsdk_third_download_bg = 2131231836;
        public static final int upsdk_update_all_button = 2131231837;
    }

    public static final class id {
        private id() { }
        public static final int action = 2131361859;
        public static final int allsize_textview = 2131361898;
        public static final int appsize_textview = 2131361906;
        public static final int cancel_bg = 2131362029;
        public static final int cancel_imageview = 2131362031;
        public static final int content_layout = 2131362133;
        public static final int content_textview = 2131362134;
        public static final int divider = 2131362221;
        public static final int download_info_progress = 2131362224;
        public static final int enable_service_text = 2131362252;
        public static final int hms_message_text = 2131362492;
        public static final int hms_progress_bar = 2131362493;
        public static final int hms_progress_text = 2131362494;
        public static final int name_layout = 2131362976;
        public static final int name_textview = 2131362979;
        public static final int scroll_layout = 2131363215;
        public static final int size_layout = 2131363290;
        public static final int third_app_dl_progress_text = 2131363593;
        public static final int third_app_dl_progressbar = 2131363594;
        public static final int third_app_warn_text = 2131363595;
        public static final int version_layout = 2131363855;
        public static final int version_textview = 2131363856;
    }
}
