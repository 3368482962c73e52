package cn.calsavia.text.extras;

/**
 * 集中管理资源ID的类
 */
public final class R {

    private R() {

    }

    public static final class array {
        public static final int conversion_type_array = 2130903040;
        public static final int nb_fragment_bill_book = 2130903041;
        public static final int nb_fragment_section = 2130903042;
        public static final int nb_fragment_title = 2130903043;
        public static final int nb_menu_local_book = 2130903044;
        public static final int nb_menu_net_book = 2130903045;

        private array() {
        }
    }

    public static final class attr {
        public static final int bookColor = 2130968715;
        public static final int isIndicator = 2130969362;
        public static final int layout_refresh_empty = 2130969498;
        public static final int layout_refresh_error = 2130969499;
        public static final int layout_refresh_loading = 2130969500;
        public static final int layout_scroll_empty = 2130969504;
        public static final int rateInterval = 2130969815;
        public static final int rateNormal = 2130969816;
        public static final int rateNum = 2130969817;
        public static final int rateSelect = 2130969818;
        public static final int rating = 2130969819;
        public static final int text_error_tip = 2130970179;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131099696;
        public static final int colorAccent = 2131099737;
        public static final int colorPrimary = 2131099740;
        public static final int colorPrimaryDark = 2131099741;
        public static final int common_gray = 2131099751;
        public static final int gender_select_boy_normal = 2131099869;
        public static final int gender_select_boy_pressed = 2131099870;
        public static final int gender_select_girl_normal = 2131099871;
        public static final int gender_select_girl_pressed = 2131099872;
        public static final int gray = 2131099877;
        public static final int green = 2131099881;
        public static final int light_blue = 2131099901;
        public static final int light_coffee = 2131099902;
        public static final int light_pink = 2131099903;
        public static final int light_red = 2131099904;
        public static final int light_translucent = 2131099905;
        public static final int light_white = 2131099906;
        public static final int nb_divider_common = 2131100775;
        public static final int nb_divider_dash = 2131100776;
        public static final int nb_divider_narrow = 2131100777;
        public static final int nb_divider_wide = 2131100778;
        public static final int nb_download_error = 2131100779;
        public static final int nb_download_finish = 2131100780;
        public static final int nb_download_loading = 2131100781;
        public static final int nb_download_pause = 2131100782;
        public static final int nb_download_wait = 2131100783;
        public static final int nb_popup_text_selected = 2131100784;
        public static final int nb_read_bar_translucent = 2131100785;
        public static final int nb_read_bg_1 = 2131100787;
        public static final int nb_read_bg_2 = 2131100788;
        public static final int nb_read_bg_3 = 2131100789;
        public static final int nb_read_bg_4 = 2131100790;
        public static final int nb_read_bg_5 = 2131100791;
        public static final int nb_read_bg_6 = 2131100792;
        public static final int nb_read_bg_night = 2131100786;
        public static final int nb_read_font_1 = 2131100793;
        public static final int nb_read_font_2 = 2131100794;
        public static final int nb_read_font_3 = 2131100795;
        public static final int nb_read_font_4 = 2131100796;
        public static final int nb_read_font_5 = 2131100797;
        public static final int nb_read_font_night = 2131100798;
        public static final int nb_read_menu_bg = 2131100799;
        public static final int nb_read_menu_text = 2131100800;
        public static final int nb_scroll_refresh_tip = 2131100801;
        public static final int nb_text_common_h1 = 2131100802;
        public static final int nb_text_common_h2 = 2131100803;
        public static final int nb_text_common_h3 = 2131100804;
        public static final int nb_text_default = 2131100805;
        public static final int nb_text_user_name = 2131100806;
        public static final int nb_theme_background = 2131100807;
        public static final int nb_widget_button_normal = 2131100808;
        public static final int nb_widget_button_selected = 2131100809;
        public static final int orange = 2131100816;
        public static final int red = 2131100869;
        public static final int rm_accent_bg = 2131100872;
        public static final int rm_accent_line = 2131100873;
        public static final int rm_ink = 2131100874;
        public static final int rm_ink2 = 2131100875;
        public static final int rm_line = 2131100876;
        public static final int rm_meta = 2131100877;
        public static final int rm_panel = 2131100878;
        public static final int rm_row_sel = 2131100879;
        public static final int rm_surface = 2131100880;
        public static final int rm_swatch_border = 2131100881;
        public static final int rm_track = 2131100882;
        public static final int selector_btn_read_setting = 2131100894;
        public static final int translucent = 2131100928;
        public static final int translucent_text = 2131100929;
        public static final int transparent = 2131100930;
        public static final int white = 2131101074;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        public static final int nb_book_cover_height = 2131166292;
        public static final int nb_book_cover_width = 2131166293;
        public static final int nb_divider_line = 2131166294;
        public static final int nb_margin_large = 2131166295;
        public static final int nb_margin_normal = 2131166296;
        public static final int nb_margin_small = 2131166297;
        public static final int nb_margin_xlarge = 2131166298;
        public static final int nb_padding_large = 2131166299;
        public static final int nb_padding_normal = 2131166300;
        public static final int nb_padding_small = 2131166301;
        public static final int nb_padding_xlarge = 2131166302;
        public static final int nb_read_setting_btn_height = 2131166305;
        public static final int nb_read_setting_divider = 2131166306;
        public static final int nb_read_text_bottom = 2131166303;
        public static final int nb_read_text_top = 2131166304;
        public static final int nb_text_large = 2131166307;
        public static final int nb_text_normal = 2131166308;
        public static final int nb_text_small = 2131166309;
        public static final int rm_btn = 2131166337;
        public static final int rm_gap = 2131166338;
        public static final int rm_gap_s = 2131166339;
        public static final int rm_icon_btn = 2131166340;
        public static final int rm_notes_max = 2131166341;
        public static final int rm_pad = 2131166342;
        public static final int rm_panel_r = 2131166343;
        public static final int rm_row_h = 2131166344;
        public static final int rm_swatch = 2131166345;
        public static final int rm_tab_h = 2131166346;
        public static final int rm_tab_icon = 2131166347;
        public static final int rm_toc_max = 2131166348;
        public static final int rm_top_h = 2131166349;
        public static final int rm_top_pad = 2131166350;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int back = 2131230856;
        public static final int bg_circle_accent = 2131230872;
        public static final int bg_circle_gray = 2131230873;
        public static final int bg_reader_menu_capsule = 2131230895;
        public static final int ic_brightness_minus = 2131231047;
        public static final int ic_brightness_plus = 2131231049;
        public static final int ic_read_menu_category = 2131231320;
        public static final int ic_read_menu_font = 2131231321;
        public static final int ic_read_menu_night = 2131231322;
        public static final int ic_reader_appearance = 2131231323;
        public static final int ic_reader_back = 2131231324;
        public static final int ic_reader_books = 2131231327;
        public static final int ic_reader_font = 2131231328;
        public static final int ic_reader_logo = 2131231329;
        public static final int ic_reader_more = 2131231330;
        public static final int ic_reader_night = 2131231331;
        public static final int ic_reader_notes = 2131231332;
        public static final int ic_reader_progress = 2131231333;
        public static final int ic_reader_reset = 2131231334;
        public static final int ic_reader_search = 2131231335;
        public static final int ic_reader_settings = 2131231336;
        public static final int ic_reader_sun = 2131231337;
        public static final int ic_reader_toc = 2131231338;
        public static final int ic_reader_tts = 2131231339;
        public static final int ic_reader_zoom_in = 2131231340;
        public static final int ic_reader_zoom_out = 2131231341;
        public static final int ic_tts = 2131231394;
        public static final int rm_btn_accent_circle = 2131231611;
        public static final int rm_btn_circle = 2131231612;
        public static final int rm_chip = 2131231613;
        public static final int rm_chip_on = 2131231614;
        public static final int rm_line = 2131231615;
        public static final int rm_panel = 2131231616;
        public static final int rm_pill = 2131231617;
        public static final int rm_row_bg = 2131231618;
        public static final int rm_swatch_ring = 2131231619;
        public static final int rm_tab_bg = 2131231620;
        public static final int rm_tab_selected = 2131231621;
        public static final int rm_track = 2131231622;
        public static final int seekbar_bg = 2131231627;
        public static final int seekbar_thumb = 2131231628;
        public static final int seekbar_thumb_normal = 2131231629;
        public static final int seekbar_thumb_selected = 2131231630;
        public static final int selector_btn_read_setting = 2131231638;
        public static final int shape_btn_read_setting_checked = 2131231644;
        public static final int shape_btn_read_setting_normal = 2131231645;

        private drawable() {
        }
        public static final int ic_reader_bookmark_filled;

        static {
            ic_reader_bookmark_filled = 2131231325;
            ic_reader_bookmark_outline = 2131231326;
        }

        public static final int ic_reader_bookmark_outline;
    }

    public static final class id {
        public static final int ivBack;
        public static final int iv_item_appearance;
        public static final int iv_item_books;
        public static final int iv_item_notes;
        public static final int iv_item_progress;
        public static final int iv_item_settings;
        public static final int iv_label_top;
        public static final int iv_search_top;
        public static final int navigation_panel;
        public static final int navigation_reset_button;
        public static final int navigation_slider;
        public static final int navigation_text;
        public static final int read_item_category;
        public static final int read_item_font;
        public static final int read_item_notes;
        public static final int read_item_progress;
        public static final int read_item_sun;
        public static final int read_tv_category;
        public static final int read_tv_font;
        public static final int read_tv_next_chapter;
        public static final int read_tv_notes;
        public static final int read_tv_pre_chapter;
        public static final int read_tv_progress;
        public static final int read_tv_sun;
        public static final int read_tv_tts;
        public static final int reader_bottom_bar;
        public static final int reader_bottom_line;
        public static final int reader_panel_host;
        public static final int reader_progress_panel;
        public static final int reader_top_bar;
        public static final int reader_top_line;
        public static final int rm_bg_row;
        public static final int rm_bright_fill;
        public static final int rm_bright_minus;
        public static final int rm_bright_plus;
        public static final int rm_bright_slider;
        public static final int rm_bright_value;
        public static final int rm_btn_add_note;
        public static final int rm_btn_all_notes;
        public static final int rm_btn_all_toc;
        public static final int rm_btn_font_more;
        public static final int rm_font_fill;
        public static final int rm_font_minus;
        public static final int rm_font_plus;
        public static final int rm_font_value;
        public static final int rm_label_bright;
        public static final int rm_label_font;
        public static final int rm_label_line;
        public static final int rm_label_margin;
        public static final int rm_label_mode;
        public static final int rm_label_page;
        public static final int rm_label_paper;
        public static final int rm_label_wall;
        public static final int rm_line_fill;
        public static final int rm_line_minus;
        public static final int rm_line_plus;
        public static final int rm_line_slider;
        public static final int rm_line_value;
        public static final int rm_margin_fill;
        public static final int rm_margin_minus;
        public static final int rm_margin_plus;
        public static final int rm_margin_slider;
        public static final int rm_margin_value;
        public static final int rm_night_off;
        public static final int rm_night_on;
        public static final int rm_notes_divider;
        public static final int rm_notes_empty;
        public static final int rm_notes_list;
        public static final int rm_notes_summary;
        public static final int rm_page_mode_row;
        public static final int rm_pnl_appearance;
        public static final int rm_pnl_font;
        public static final int rm_pnl_notes;
        public static final int rm_pnl_toc;
        public static final int rm_toc_chips;
        public static final int rm_toc_empty;
        public static final int rm_wall_line;
        public static final int rm_wall_row;
        public static final int status_bar = 2131297599;
        public static final int tv_book_title;
        public static final int tv_chapter_top;

        private id() {
        }

        static {
            ivBack = 2131296850;
            iv_item_appearance = 2131296894;
            iv_item_books = 2131296895;
            iv_item_notes = 2131296896;
            iv_item_progress = 2131296897;
            iv_item_settings = 2131296898;
            iv_label_top = 2131296899;
            iv_search_top = 2131296913;
            tv_book_title = 2131297791;
            tv_chapter_top = 2131297800;
            reader_bottom_line = 2131297357;
            reader_progress_panel = 2131297359;
            navigation_panel = 2131297177;
            navigation_slider = 2131297179;
            navigation_text = 2131297180;
            navigation_reset_button = 2131297178;
            read_item_category = 2131297302;
            read_item_font = 2131297303;
            read_item_sun = 2131297306;
            read_item_progress = 2131297305;
            read_item_notes = 2131297304;
            read_tv_category = 2131297348;
            read_tv_font = 2131297349;
            read_tv_sun = 2131297354;
            read_tv_progress = 2131297353;
            read_tv_notes = 2131297351;
            reader_top_line = 2131297361;
            rm_label_wall = 2131297442;
            rm_label_bright = 2131297435;
            rm_label_line = 2131297437;
            rm_label_paper = 2131297441;
            rm_bright_slider = 2131297425;
            rm_bg_row = 2131297421;
            rm_night_off = 2131297453;
            rm_night_on = 2131297454;
            rm_btn_font_more = 2131297430;
            rm_page_mode_row = 2131297459;
            rm_toc_chips = 2131297464;
            rm_notes_empty = 2131297456;
            rm_font_value = 2131297434;
            rm_label_margin = 2131297438;
            rm_toc_empty = 2131297465;
            rm_font_plus = 2131297433;
            rm_label_page = 2131297440;
            rm_line_slider = 2131297446;
            rm_font_minus = 2131297432;
            rm_margin_slider = 2131297451;
            rm_line_value = 2131297447;
            rm_label_font = 2131297436;
            rm_line_fill = 2131297443;
            rm_line_minus = 2131297444;
            rm_line_plus = 2131297445;
            rm_wall_line = 2131297466;
            rm_btn_all_notes = 2131297428;
            rm_bright_minus = 2131297423;
            rm_btn_all_toc = 2131297429;
            rm_bright_plus = 2131297424;
            rm_btn_add_note = 2131297427;
            rm_margin_value = 2131297452;
            rm_label_mode = 2131297439;
            rm_font_fill = 2131297431;
            rm_bright_fill = 2131297422;
            rm_bright_value = 2131297426;
            rm_pnl_notes = 2131297462;
            rm_pnl_appearance = 2131297460;
            rm_notes_list = 2131297457;
            rm_notes_divider = 2131297455;
            rm_wall_row = 2131297467;
            rm_pnl_font = 2131297461;
            rm_margin_plus = 2131297450;
            rm_margin_minus = 2131297449;
            rm_margin_fill = 2131297448;
            rm_pnl_toc = 2131297463;
            rm_notes_summary = 2131297458;
            reader_top_bar = 2131297360;
            reader_bottom_bar = 2131297356;
            read_tv_pre_chapter = 2131297352;
            read_tv_next_chapter = 2131297350;
            read_tv_tts = 2131297355;
            reader_panel_host = 2131297358;
        }
    }

    public static final class layout {
        public static final int fbreader_menu_panel_appearance = 2131493028;
        public static final int fbreader_menu_panel_font = 2131493029;
        public static final int fbreader_menu_panel_notes = 2131493030;
        public static final int fbreader_menu_panel_progress = 2131493031;
        public static final int fbreader_menu_panel_toc = 2131493032;
        public static final int fbreader_navigation_bottom;
        public static final int fbreader_navigation_panel;

        private layout() {
        }

        static {
            fbreader_navigation_bottom = 2131493033;
            fbreader_navigation_panel = 2131493034;
        }
    }

    public static final class string {
        public static final int app_name = 2131951651;
        public static final int nb_book_detail_chase_update = 2131952006;
        public static final int nb_book_detail_community = 2131952007;
        public static final int nb_book_detail_give_up = 2131952008;
        public static final int nb_book_detail_hot_comment = 2131952009;
        public static final int nb_book_detail_posts_count = 2131952010;
        public static final int nb_book_detail_recommend_book_list = 2131952011;
        public static final int nb_book_detail_start_read = 2131952012;
        public static final int nb_book_message = 2131952002;
        public static final int nb_book_recommend = 2131952003;
        public static final int nb_book_type = 2131952004;
        public static final int nb_book_word = 2131952005;
        public static final int nb_bookshelf_book_not_exist = 2131952013;
        public static final int nb_comment_best_comment = 2131952014;
        public static final int nb_comment_comment_count = 2131952015;
        public static final int nb_comment_empty_comment = 2131952016;
        public static final int nb_comment_floor = 2131952017;
        public static final int nb_comment_like_count = 2131952018;
        public static final int nb_comment_reply_floor = 2131952019;
        public static final int nb_comment_reply_nickname = 2131952020;
        public static final int nb_common_cancel = 2131952021;
        public static final int nb_common_sure = 2131952022;
        public static final int nb_common_tip = 2131952023;
        public static final int nb_dialog_text_boy_story = 2131952024;
        public static final int nb_dialog_text_choose_tip = 2131952025;
        public static final int nb_dialog_text_girl_story = 2131952026;
        public static final int nb_dialog_text_introduce = 2131952027;
        public static final int nb_download_add_succeed = 2131952028;
        public static final int nb_download_chapter_scope = 2131952029;
        public static final int nb_download_complete = 2131952030;
        public static final int nb_download_error = 2131952031;
        public static final int nb_download_exist = 2131952032;
        public static final int nb_download_finish = 2131952033;
        public static final int nb_download_load_all = 2131952034;
        public static final int nb_download_loading = 2131952035;
        public static final int nb_download_pause = 2131952036;
        public static final int nb_download_pausing = 2131952037;
        public static final int nb_download_progress = 2131952038;
        public static final int nb_download_source_error = 2131952039;
        public static final int nb_download_start = 2131952040;
        public static final int nb_download_wait = 2131952041;
        public static final int nb_download_waiting = 2131952042;
        public static final int nb_file_add_shelf = 2131952043;
        public static final int nb_file_add_shelves = 2131952044;
        public static final int nb_file_add_succeed = 2131952045;
        public static final int nb_file_path = 2131952046;
        public static final int nb_file_sub_count = 2131952047;
        public static final int nb_fragment_book_list_collect = 2131952048;
        public static final int nb_fragment_book_list_hot = 2131952049;
        public static final int nb_fragment_book_list_message = 2131952050;
        public static final int nb_fragment_book_list_newest = 2131952051;
        public static final int nb_fragment_community_comment = 2131952052;
        public static final int nb_fragment_community_compose = 2131952053;
        public static final int nb_fragment_community_discussion = 2131952054;
        public static final int nb_fragment_community_girl = 2131952055;
        public static final int nb_fragment_community_help = 2131952056;
        public static final int nb_fragment_find_listen = 2131952057;
        public static final int nb_fragment_find_sort = 2131952058;
        public static final int nb_fragment_find_top = 2131952059;
        public static final int nb_fragment_find_topic = 2131952060;
        public static final int nb_fragment_title_bookshelf = 2131952061;
        public static final int nb_fragment_title_community = 2131952062;
        public static final int nb_fragment_title_find = 2131952063;
        public static final int nb_menu_action_batch_manage = 2131952064;
        public static final int nb_menu_action_cache = 2131952065;
        public static final int nb_menu_action_delete = 2131952066;
        public static final int nb_menu_action_download = 2131952067;
        public static final int nb_menu_action_feedback = 2131952068;
        public static final int nb_menu_action_login = 2131952069;
        public static final int nb_menu_action_message = 2131952070;
        public static final int nb_menu_action_night_mode = 2131952071;
        public static final int nb_menu_action_scan = 2131952072;
        public static final int nb_menu_action_search = 2131952073;
        public static final int nb_menu_action_setting = 2131952074;
        public static final int nb_menu_action_sync = 2131952075;
        public static final int nb_menu_action_top = 2131952076;
        public static final int nb_menu_action_transfer = 2131952077;
        public static final int nb_mode_morning = 2131952078;
        public static final int nb_mode_night = 2131952079;
        public static final int nb_net_error_tip = 2131952080;
        public static final int nb_read_brief = 2131952081;
        public static final int nb_read_category = 2131952082;
        public static final int nb_read_community = 2131952083;
        public static final int nb_read_download = 2131952084;
        public static final int nb_read_label = 2131952085;
        public static final int nb_read_no_chapter = 2131952086;
        public static final int nb_read_setting = 2131952087;
        public static final int nb_review_book_score = 2131952088;
        public static final int nb_review_book_type = 2131952089;
        public static final int nb_review_helpful = 2131952090;
        public static final int nb_review_master_score = 2131952091;
        public static final int nb_review_recommend = 2131952092;
        public static final int nb_review_unhelpful = 2131952093;
        public static final int nb_search_book_brief = 2131952094;
        public static final int nb_sort_book_count = 2131952095;
        public static final int nb_splash_skip = 2131952096;
        public static final int nb_tag_all = 2131952097;
        public static final int nb_tag_boy = 2131952098;
        public static final int nb_tag_girl = 2131952099;
        public static final int nb_tag_sex = 2131952100;
        public static final int nb_title_app = 2131952101;
        public static final int nb_user_lv = 2131952102;

        private string() {
        }
    }

    public static final class style {
        public static final int BottomMenu = 2132017456;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] BookTextView = {2130968715};
        public static final int BookTextView_bookColor = 0;
        public static final int[] EasyRatingBar = {2130969362, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819};
        public static final int EasyRatingBar_isIndicator = 0;
        public static final int EasyRatingBar_rateInterval = 1;
        public static final int EasyRatingBar_rateNormal = 2;
        public static final int EasyRatingBar_rateNum = 3;
        public static final int EasyRatingBar_rateSelect = 4;
        public static final int EasyRatingBar_rating = 5;
        public static final int[] RefreshLayout = {2130969498, 2130969499, 2130969500};
        public static final int RefreshLayout_layout_refresh_empty = 0;
        public static final int RefreshLayout_layout_refresh_error = 1;
        public static final int RefreshLayout_layout_refresh_loading = 2;
        public static final int[] ScrollRefreshLayout = {2130969504, 2130970179};
        public static final int ScrollRefreshLayout_layout_scroll_empty = 0;
        public static final int ScrollRefreshLayout_text_error_tip = 1;

        private styleable() {
        }
    }
}
