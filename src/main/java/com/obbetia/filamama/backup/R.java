package com.obbetia.filamama.backup;

public final class R {
    private R() {}

    public static final class color {
        public static int window_background = 2130903048;

        private color() {}
    }

    public static final class drawable {
        public static int brand_tile = 2131034118;
        public static int ic_check = 2131034125;
        public static int ic_chevron_right = 2131034126;
        public static int ic_circle_check = 2131034127;
        public static int ic_circle_pause = 2131034128;
        public static int ic_clock = 2131034129;
        public static int ic_cloud_upload = 2131034130;
        public static int ic_history = 2131034131;
        public static int ic_image_down = 2131034132;
        public static int ic_launcher_background = 2131034133;
        public static int ic_launcher_foreground = 2131034134;
        public static int ic_moon = 2131034135;
        public static int ic_notification = 2131034136;
        public static int ic_qr_code = 2131034137;
        public static int ic_settings = 2131034138;
        public static int ic_triangle_alert = 2131034139;
        public static int ic_unlink = 2131034140;
        public static int ic_wifi_off = 2131034141;
        public static int onboarding_poster = 2131034155;

        private drawable() {}
    }

    public static final class font {
        public static int google_sans_flex_medium = 2131099648;
        public static int inter_regular = 2131099649;
        public static int newsreader_medium = 2131099650;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    public static final class plurals {
        public static int activity_some_failed = 2131427328;
        public static int activity_wifi_wait = 2131427329;
        public static int alert_stale_title = 2131427330;
        public static int failed_more = 2131427331;
        public static int free_done_body = 2131427332;
        public static int free_offer_body = 2131427333;
        public static int hero_count_all = 2131427334;
        public static int hero_count_some = 2131427335;
        public static int hero_some_failed = 2131427336;
        public static int hero_wifi_wait = 2131427337;
        public static int sent_summary = 2131427338;

        private plurals() {}
    }

    public static final class raw {
        public static int onboarding = 2131492864;

        private raw() {}
    }

    public static final class string {
        public static int activity_connection_lost = 2131558400;
        public static int activity_empty_body = 2131558401;
        public static int activity_empty_title = 2131558402;
        public static int activity_full = 2131558403;
        public static int activity_no_permission = 2131558404;
        public static int activity_not_home = 2131558405;
        public static int activity_other_server = 2131558406;
        public static int activity_removed = 2131558407;
        public static int activity_stopped = 2131558408;
        public static int activity_stopped_by_you = 2131558409;
        public static int activity_time_detail = 2131558410;
        public static int activity_today = 2131558411;
        public static int activity_up_to_date = 2131558412;
        public static int activity_yesterday = 2131558413;
        public static int alert_full_body = 2131558414;
        public static int alert_other_server_body = 2131558415;
        public static int alert_stale_body = 2131558416;
        public static int app_name = 2131558420;
        public static int background_allow = 2131558422;
        public static int background_body = 2131558423;
        public static int background_title = 2131558424;
        public static int backup_automatic = 2131558425;
        public static int backup_last = 2131558426;
        public static int backup_last_value = 2131558427;
        public static int backup_now = 2131558428;
        public static int backup_resume = 2131558429;
        public static int backup_stop = 2131558430;
        public static int cancel = 2131558438;
        public static int channel_backup = 2131558439;
        public static int channel_problems = 2131558440;
        public static int channel_updates = 2131558441;
        public static int confirm_body = 2131558444;
        public static int confirm_differ = 2131558445;
        public static int confirm_match = 2131558446;
        public static int confirm_refused = 2131558447;
        public static int confirm_title = 2131558448;
        public static int error_other_key = 2131558453;
        public static int error_refused = 2131558454;
        public static int error_unreachable = 2131558455;
        public static int failed_show = 2131558456;
        public static int failed_title = 2131558457;
        public static int failed_unnamed = 2131558458;
        public static int failure_changed = 2131558459;
        public static int failure_full = 2131558460;
        public static int failure_stuck = 2131558461;
        public static int failure_too_large = 2131558462;
        public static int failure_unreadable = 2131558463;
        public static int film_1_body = 2131558464;
        public static int film_1_title = 2131558465;
        public static int film_2_body = 2131558466;
        public static int film_2_title = 2131558467;
        public static int film_3_body = 2131558468;
        public static int film_3_title = 2131558469;
        public static int film_4_body = 2131558470;
        public static int film_4_title = 2131558471;
        public static int film_5_body = 2131558472;
        public static int film_5_title = 2131558473;
        public static int free_confirm = 2131558474;
        public static int free_done_title = 2131558475;
        public static int free_failed_other_key = 2131558476;
        public static int free_failed_refused = 2131558477;
        public static int free_failed_title = 2131558478;
        public static int free_failed_unreachable = 2131558479;
        public static int free_looking = 2131558480;
        public static int free_nothing_body = 2131558481;
        public static int free_nothing_title = 2131558482;
        public static int free_offer_kept = 2131558483;
        public static int free_offer_more = 2131558484;
        public static int free_offer_title = 2131558485;
        public static int free_offer_trash = 2131558486;
        public static int free_row_body = 2131558487;
        public static int free_telling = 2131558488;
        public static int free_title = 2131558489;
        public static int free_unavailable_body = 2131558490;
        public static int free_unavailable_title = 2131558491;
        public static int hero_checked = 2131558492;
        public static int hero_connection_lost = 2131558493;
        public static int hero_connection_lost_body = 2131558494;
        public static int hero_done = 2131558495;
        public static int hero_failed = 2131558496;
        public static int hero_failed_body = 2131558497;
        public static int hero_full = 2131558498;
        public static int hero_full_body = 2131558499;
        public static int hero_full_body_unknown = 2131558500;
        public static int hero_never = 2131558501;
        public static int hero_never_body = 2131558502;
        public static int hero_no_answer = 2131558503;
        public static int hero_no_answer_body = 2131558504;
        public static int hero_no_permission = 2131558505;
        public static int hero_no_permission_body = 2131558506;
        public static int hero_not_home = 2131558507;
        public static int hero_not_home_body = 2131558508;
        public static int hero_other_server = 2131558509;
        public static int hero_other_server_body = 2131558510;
        public static int hero_paused = 2131558511;
        public static int hero_paused_body = 2131558512;
        public static int hero_removed = 2131558513;
        public static int hero_removed_body = 2131558514;
        public static int hero_running = 2131558515;
        public static int hero_running_body = 2131558516;
        public static int hero_some_failed_body = 2131558517;
        public static int hero_stopped_body = 2131558518;
        public static int hero_waiting = 2131558519;
        public static int hero_waiting_online = 2131558520;
        public static int hero_waiting_wifi = 2131558521;
        public static int hero_wifi_wait_body = 2131558522;
        public static int just_now = 2131558525;
        public static int not_now = 2131558602;
        public static int notification_stop = 2131558604;
        public static int notification_title = 2131558605;
        public static int ok = 2131558606;
        public static int onboarding_step = 2131558607;
        public static int pair_address = 2131558608;
        public static int pair_address_hint = 2131558609;
        public static int pair_again = 2131558610;
        public static int pair_body = 2131558611;
        public static int pair_code = 2131558612;
        public static int pair_code_missing = 2131558613;
        public static int pair_continue = 2131558614;
        public static int pair_how_1 = 2131558615;
        public static int pair_how_2 = 2131558616;
        public static int pair_how_3 = 2131558617;
        public static int pair_scan = 2131558618;
        public static int pair_scan_instead = 2131558619;
        public static int pair_scan_prompt = 2131558620;
        public static int pair_title = 2131558621;
        public static int pair_type = 2131558622;
        public static int pair_type_body = 2131558623;
        public static int pair_working = 2131558624;
        public static int permission_allow = 2131558625;
        public static int permission_body = 2131558626;
        public static int permission_partial = 2131558627;
        public static int permission_settings = 2131558628;
        public static int permission_title = 2131558629;
        public static int photos_audio = 2131558630;
        public static int photos_body = 2131558631;
        public static int photos_continue = 2131558632;
        public static int photos_notify = 2131558633;
        public static int photos_paired = 2131558634;
        public static int photos_title = 2131558635;
        public static int publisher = 2131558636;
        public static int schedule_any = 2131558639;
        public static int schedule_any_charging = 2131558640;
        public static int schedule_paused = 2131558641;
        public static int schedule_photos_mobile = 2131558642;
        public static int schedule_photos_mobile_charging = 2131558643;
        public static int schedule_wifi = 2131558644;
        public static int schedule_wifi_charging = 2131558645;
        public static int settings_about = 2131558647;
        public static int settings_allowed = 2131558648;
        public static int settings_audio = 2131558649;
        public static int settings_background = 2131558650;
        public static int settings_charging = 2131558651;
        public static int settings_charging_body = 2131558652;
        public static int settings_filamama = 2131558653;
        public static int settings_free = 2131558654;
        public static int settings_free_body = 2131558655;
        public static int settings_home = 2131558656;
        public static int settings_home_body = 2131558657;
        public static int settings_keep = 2131558658;
        public static int settings_keep_value = 2131558659;
        public static int settings_library = 2131558660;
        public static int settings_mobile = 2131558661;
        public static int settings_mobile_everything = 2131558662;
        public static int settings_mobile_everything_body = 2131558663;
        public static int settings_mobile_nothing = 2131558664;
        public static int settings_mobile_nothing_body = 2131558665;
        public static int settings_mobile_photos = 2131558666;
        public static int settings_mobile_photos_body = 2131558667;
        public static int settings_not_allowed = 2131558668;
        public static int settings_notifications = 2131558669;
        public static int settings_permissions = 2131558670;
        public static int settings_phone = 2131558671;
        public static int settings_photos = 2131558672;
        public static int settings_photos_all = 2131558673;
        public static int settings_photos_some = 2131558674;
        public static int settings_safety_code = 2131558675;
        public static int settings_update = 2131558676;
        public static int settings_version = 2131558677;
        public static int settings_when = 2131558678;
        public static int sleep_body = 2131558679;
        public static int sleep_first_backup = 2131558680;
        public static int sleep_title = 2131558681;
        public static int status_checking = 2131558687;
        public static int status_sending = 2131558688;
        public static int status_sending_counted = 2131558689;
        public static int status_starting = 2131558690;
        public static int tab_activity = 2131558693;
        public static int tab_backup = 2131558694;
        public static int tab_settings = 2131558695;
        public static int unpair = 2131558699;
        public static int unpair_body = 2131558700;
        public static int unpair_confirm = 2131558701;
        public static int unpair_title = 2131558702;
        public static int update_action = 2131558703;
        public static int update_body = 2131558704;
        public static int update_failed = 2131558705;
        public static int update_failed_unknown = 2131558706;
        public static int update_installing = 2131558707;
        public static int update_title = 2131558708;
        public static int welcome_film = 2131558709;
        public static int welcome_start = 2131558710;

        private string() {}
    }

    public static final class style {
        public static int Theme_FilamamaBackup = 2131623945;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;

        private xml() {}
    }
}
