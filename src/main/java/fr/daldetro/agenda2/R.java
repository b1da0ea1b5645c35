package fr.daldetro.agenda2;

public final class R {

    public static final class bool {
        public static final int appirator_test_mode = 2130968578;

        private bool() {
        }
    }

    public static final class color {
        public static final int appirator_button_end_color = 2131034141;
        public static final int appirator_button_start_color = 2131034142;
        public static final int appirator_button_text_color = 2131034143;
        public static final int divider = 2131034214;
        public static final int header_dark = 2131034219;
        public static final int header_light = 2131034220;
        public static final int header_medium = 2131034221;
        public static final int tab_text = 2131034720;
        public static final int transparent = 2131034726;

        private color() {
        }
    }

    public static final class drawable {
        public static final int button_appirator = 2131165279;
        public static final int divider_line = 2131165304;
        public static final int empty = 2131165305;
        public static final int empty_lunes = 2131165306;
        public static final int header_bg = 2131165309;
        public static final int ic_menu_back2 = 2131165315;
        public static final int ic_menu_dots = 2131165316;
        public static final int ic_menu_home = 2131165317;
        public static final int ic_menu_refresh = 2131165318;
        public static final int ic_menu_remove = 2131165319;
        public static final int ic_menu_search = 2131165320;
        public static final int icon = 2131165325;
        public static final int icon_1024 = 2131165326;
        public static final int icon_512 = 2131165327;
        public static final int logo_entete = 2131165328;
        public static final int splash = 2131165370;
        public static final int splash2023 = 2131165371;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bottom_button = 2131230809;
        public static final int bottom_control_bar = 2131230810;
        public static final int bottom_control_layout = 2131230811;
        public static final int btn_search = 2131230813;
        public static final int button_filter = 2131230815;
        public static final int button_parent = 2131230816;
        public static final int button_sort = 2131230817;
        public static final int button_what = 2131230818;
        public static final int button_when = 2131230819;
        public static final int cancel = 2131230820;
        public static final int compass = 2131230843;
        public static final int date = 2131230857;
        public static final int date_end = 2131230858;
        public static final int date_list = 2131230859;
        public static final int date_list_item_layout = 2131230860;
        public static final int date_start = 2131230862;
        public static final int dates_fragment = 2131230863;
        public static final int distance = 2131230881;
        public static final int endDateDisplay = 2131230899;
        public static final int event_fragment = 2131230903;
        public static final int event_list_fragment = 2131230904;
        public static final int events_recycler_view = 2131230905;
        public static final int fragment_container_view = 2131230923;
        public static final int icon = 2131230939;
        public static final int location = 2131230967;
        public static final int logo = 2131230968;
        public static final int main_menu_list = 2131230969;
        public static final int message = 2131230991;
        public static final int pager = 2131231044;
        public static final int place_list = 2131231056;
        public static final int place_list_fragment = 2131231057;
        public static final int rate = 2131231063;
        public static final int rateLater = 2131231064;
        public static final int search_box = 2131231086;
        public static final int splash = 2131231111;
        public static final int startDateDisplay = 2131231122;
        public static final int tab_layout = 2131231133;
        public static final int text = 2131231151;
        public static final int title = 2131231168;
        public static final int title_bar_layout = 2131231170;
        public static final int title_bar_text = 2131231171;
        public static final int toolbar = 2131231174;
        public static final int top_control_bar = 2131231177;
        public static final int total = 2131231178;
        public static final int type = 2131231188;
        public static final int type_list = 2131231189;
        public static final int type_list_fragment = 2131231190;
        public static final int web_view = 2131231202;

        private id() {
        }
    }

    public static final class integer {
        public static final int appirator_days_before_reminding = 2131296259;
        public static final int appirator_days_until_prompt = 2131296260;
        public static final int appirator_launches_until_prompt = 2131296261;

        private integer() {
        }
    }

    public static final class layout {
        public static final int appirater = 2131427356;
        public static final int date_list_fragment_view = 2131427358;
        public static final int date_list_item = 2131427359;
        public static final int date_range_view = 2131427360;
        public static final int dates_activity_view = 2131427361;
        public static final int event_activity_view = 2131427377;
        public static final int event_fragment_view = 2131427378;
        public static final int event_headline_list_activity_view = 2131427379;
        public static final int event_list_activity_view = 2131427380;
        public static final int event_list_fragment_view = 2131427381;
        public static final int event_list_item = 2131427382;
        public static final int event_view = 2131427383;
        public static final int main_list_view = 2131427388;
        public static final int main_slider_fragment = 2131427389;
        public static final int main_slider_view = 2131427390;
        public static final int menu_item = 2131427405;
        public static final int place_list_activity_view = 2131427442;
        public static final int place_list_fragment_view = 2131427443;
        public static final int place_list_item = 2131427444;
        public static final int search_event_list_view = 2131427445;
        public static final int start_view = 2131427449;
        public static final int toolbar = 2131427467;
        public static final int type_list_activity_view = 2131427468;
        public static final int type_list_fragment_view = 2131427469;
        public static final int type_list_item = 2131427470;

        private layout() {
        }
    }

    public static final class string {
        public static final int accessible = 2131623963;
        public static final int analytics_id = 2131623964;
        public static final int app_name = 2131623966;
        public static final int appirator_app_title = 2131623968;
        public static final int appirator_market_url = 2131623969;
        public static final int as_part_of = 2131623970;
        public static final int booking = 2131623971;
        public static final int button_cancel = 2131623974;
        public static final int button_exit = 2131623975;
        public static final int button_filter = 2131623976;
        public static final int button_ok = 2131623977;
        public static final int button_preview = 2131623978;
        public static final int button_send = 2131623979;
        public static final int button_sort = 2131623980;
        public static final int button_what = 2131623981;
        public static final int button_when = 2131623982;
        public static final int child_events = 2131623986;
        public static final int crash_dialog_comment_prompt = 2131624007;
        public static final int crash_dialog_ok_toast = 2131624008;
        public static final int crash_dialog_text = 2131624009;
        public static final int crash_dialog_title = 2131624010;
        public static final int crash_notif_text = 2131624011;
        public static final int crash_notif_ticker_text = 2131624012;
        public static final int crash_notif_title = 2131624013;
        public static final int crash_toast_text = 2131624014;
        public static final int date_dialog_title = 2131624015;
        public static final int date_end = 2131624016;
        public static final int date_format = 2131624017;
        public static final int date_format_short = 2131624018;
        public static final int date_start = 2131624019;
        public static final int dates_times = 2131624020;
        public static final int description = 2131624021;
        public static final int documents = 2131624022;
        public static final int events_none = 2131624024;
        public static final int exception_text = 2131624025;
        public static final int exception_title = 2131624026;
        public static final int filter_accessibility = 2131624030;
        public static final int filter_dialog_title = 2131624031;
        public static final int filter_free = 2131624032;
        public static final int filter_junior = 2131624033;
        public static final int hello = 2131624034;
        public static final int infos_pratiques = 2131624037;
        public static final int lastupdated_info = 2131624040;
        public static final int loading = 2131624041;
        public static final int mail_send = 2131624057;
        public static final int map_localize = 2131624058;
        public static final int menu_all_events = 2131624079;
        public static final int menu_all_places = 2131624080;
        public static final int menu_all_types = 2131624081;
        public static final int menu_head_events = 2131624082;
        public static final int menu_main = 2131624083;
        public static final int menu_quit = 2131624084;
        public static final int menu_refresh = 2131624085;
        public static final int menu_search = 2131624086;
        public static final int menu_selected_events = 2131624087;
        public static final int menu_settings = 2131624088;
        public static final int menu_update = 2131624089;
        public static final int menu_what = 2131624090;
        public static final int menu_when = 2131624091;
        public static final int menu_where = 2131624092;
        public static final int my_selection = 2131624129;
        public static final int network_unavailable = 2131624130;
        public static final int others = 2131624131;
        public static final int place = 2131624137;
        public static final int pref_autocheckupdate = 2131624138;
        public static final int pref_autocheckupdate_summary = 2131624139;
        public static final int pref_autocheckupdate_title = 2131624140;
        public static final int pref_autoupdate = 2131624141;
        public static final int pref_autoupdate_summary = 2131624142;
        public static final int pref_autoupdate_title = 2131624143;
        public static final int pref_geolocation = 2131624144;
        public static final int pref_geolocation_summary = 2131624145;
        public static final int pref_geolocation_title = 2131624146;
        public static final int pref_lastupdated = 2131624147;
        public static final int pref_lastupdated_summary = 2131624148;
        public static final int pref_lastupdated_title = 2131624149;
        public static final int pref_tracking = 2131624150;
        public static final int pref_tracking_summary = 2131624151;
        public static final int pref_tracking_title = 2131624152;
        public static final int rate = 2131624153;
        public static final int rate_cancel = 2131624154;
        public static final int rate_later = 2131624155;
        public static final int rate_message = 2131624156;
        public static final int rate_title = 2131624157;
        public static final int rates = 2131624158;
        public static final int renseignements = 2131624159;
        public static final int see_more = 2131624161;
        public static final int selection_add = 2131624162;
        public static final int selection_added = 2131624163;
        public static final int selection_remove = 2131624164;
        public static final int selection_removed = 2131624165;
        public static final int sending = 2131624166;
        public static final int share = 2131624167;
        public static final int share_with = 2131624168;
        public static final int sort_date = 2131624169;
        public static final int sort_dialog_title = 2131624170;
        public static final int sort_distance = 2131624171;
        public static final int sort_location = 2131624172;
        public static final int sort_title = 2131624173;
        public static final int sort_type = 2131624174;
        public static final int tab_headline = 2131624176;
        public static final int tab_what = 2131624177;
        public static final int tab_when = 2131624178;
        public static final int tab_where = 2131624179;
        public static final int update_available = 2131624180;
        public static final int update_available_message = 2131624181;
        public static final int update_check_failed = 2131624182;
        public static final int update_checking = 2131624183;
        public static final int update_failed = 2131624184;
        public static final int update_successful = 2131624185;
        public static final int what_all = 2131624186;
        public static final int what_dialog_title = 2131624187;
        public static final int when_all = 2131624188;
        public static final int when_dialog_title = 2131624189;
        public static final int when_next7days = 2131624190;
        public static final int when_range = 2131624191;
        public static final int when_today = 2131624192;
        public static final int when_tomorrow = 2131624193;
        public static final int when_weekend = 2131624194;

        private string() {
        }
    }

    public static final class style {
        public static final int AgendaTheme = 2131689472;
        public static final int appiratorButton = 2131690526;
        public static final int tab_text = 2131690527;

        private style() {
        }
    }

    public static final class xml {
        public static final int preferences = 2131820544;

        private xml() {
        }
    }

    private R() {
    }
}
