package cn.calsavia.android;

public final class R {
    private R() {
    }

    public static final class anim {

        public static final int anim_in = 2131558426;

        public static final int anim_out = 2131558427;

        /**
         * 淡入
         */
        public static final int fade_in = 2131558445;

        /**
         * 淡出
         */
        public static final int fade_out = 2131558446;

        /**
         * 进入动画：从底部滑入
         */
        public static final int slide_bottom_in = 2131558471;

        /**
         * 退出动画：向底部滑出
         */
        public static final int slide_bottom_out = 2131558472;

        /**
         * 进入动画：从左侧滑入
         */
        public static final int slide_left_in = 2131558473;

        /**
         * 退出动画：向右侧滑出
         */
        public static final int slide_right_out = 2131558474;

        public static final int ui_disk_sheet_in = 2131558475;

        public static final int ui_disk_sheet_out = 2131558476;

        public static final int ui_shelf_sheet_in = 2131558477;

        public static final int ui_shelf_sheet_out = 2131558478;

        private anim() {
        }
    }

    public static final class array {

        /**
         * 阅读模式列表
         */
        public static final int viewmode_text = 2130903050;

        private array() {
        }
    }

    public static final class attr {

        /**
         * 四角圆角半径
         */
        public static final int shelfCoverRadius = 2130969960;

        /**
         * 仅顶部两角圆角
         */
        public static final int shelfCoverTopCornersOnly = 2130969961;

        private attr() {
        }
    }

    public static final class color {

        public static final int alertdialog_line = 2131099682;

        /**
         * 淡蓝色
         */
        public static final int aliceblue = 2131099683;

        /**
         * 古董白
         */
        public static final int antiquewhite = 2131099686;

        /**
         * 绿青色（青色）
         */
        public static final int aqua = 2131099687;

        /**
         * 碧绿色
         */
        public static final int aquamarine = 2131099688;

        /**
         * 蔚蓝色
         */
        public static final int azure = 2131099689;

        /**
         * 米色
         */
        public static final int beige = 2131099694;

        /**
         * 饼干色（桔黄色）
         */
        public static final int bisque = 2131099695;

        /**
         * 黑色
         */
        public static final int black = 2131099696;

        public static final int black_191919 = 2131099709;

        /**
         * 白杏色
         */
        public static final int blanchedalmond = 2131099710;

        /**
         * 蓝色
         */
        public static final int blue = 2131099711;

        /**
         * 紫罗兰色
         */
        public static final int blueviolet = 2131099712;

        public static final int bottom_bg = 2131099713;

        public static final int brand_dark = 2131099714;

        public static final int brand_light = 2131099715;

        public static final int brand_main = 2131099716;

        /**
         * 褐色（棕色）
         */
        public static final int brown = 2131099723;

        public static final int btn_disable = 2131099724;

        /**
         * 实木色
         */
        public static final int burlywood = 2131099725;

        /**
         * 军校蓝
         */
        public static final int cadetblue = 2131099728;

        /**
         * 查特酒绿（黄绿色）
         */
        public static final int chartreuse = 2131099735;

        /**
         * 巧克力色
         */
        public static final int chocolate = 2131099736;

        public static final int color_1BD1BF = 2131099742;

        /**
         * 透明度为30的黑色
         */
        public static final int color_30black = 2131099743;

        public static final int color_333 = 2131099744;

        public static final int color_65black = 2131099745;

        /**
         * 透明度为85的黑色
         */
        public static final int color_85black = 2131099746;

        public static final int color_f0f0f0 = 2131099747;

        /**
         * 选中的标签背景色
         */
        public static final int colors_focus_bg = 2131099748;

        /**
         * 未选中的标签背景色
         */
        public static final int colors_normal_bg = 2131099749;

        /**
         * 透明的标签背景色
         */
        public static final int colors_trans_bg = 2131099750;

        public static final int common_line_color = 2131099752;

        /**
         * 珊瑚红（红橙色）
         */
        public static final int coral = 2131099753;

        /**
         * 矢车菊蓝
         */
        public static final int cornflowerblue = 2131099754;

        /**
         * 玉米丝色（浅黄色）
         */
        public static final int cornsilk = 2131099755;

        /**
         * 猩红色（深红色）
         */
        public static final int crimson = 2131099756;

        /**
         * 青色
         */
        public static final int cyan = 2131099757;

        /**
         * 深蓝色
         */
        public static final int darkblue = 2131099759;

        /**
         * 深青色
         */
        public static final int darkcyan = 2131099760;

        /**
         * 暗金黄色
         */
        public static final int darkgoldenrod = 2131099761;

        /**
         * 深灰色
         */
        public static final int darkgray = 2131099762;

        /**
         * 深绿色
         */
        public static final int darkgreen = 2131099763;

        /**
         * 暗卡其色（深黄色）
         */
        public static final int darkkhaki = 2131099764;

        /**
         * 深洋红色
         */
        public static final int darkmagenta = 2131099765;

        /**
         * 暗橄榄绿
         */
        public static final int darkolivegreen = 2131099766;

        /**
         * 深橙色
         */
        public static final int darkorange = 2131099767;

        /**
         * 暗紫色
         */
        public static final int darkorchid = 2131099768;

        /**
         * 暗红色
         */
        public static final int darkred = 2131099769;

        /**
         * 暗鲑红色
         */
        public static final int darksalmon = 2131099770;

        /**
         * 深海藻绿
         */
        public static final int darkseagreen = 2131099771;

        /**
         * 暗灰蓝色
         */
        public static final int darkslateblue = 2131099772;

        /**
         * 暗瓦灰色
         */
        public static final int darkslategray = 2131099773;

        /**
         * 暗绿宝石
         */
        public static final int darkturquoise = 2131099774;

        /**
         * 暗紫色
         */
        public static final int darkviolet = 2131099775;

        /**
         * 深粉色
         */
        public static final int deeppink = 2131099776;

        /**
         * 深天蓝
         */
        public static final int deepskyblue = 2131099777;

        /**
         * 暗淡的灰色
         */
        public static final int dimgray = 2131099831;

        public static final int divider = 2131099832;

        /**
         * 道奇蓝
         */
        public static final int dodgerblue = 2131099833;

        /**
         * 火砖色（红褐色）
         */
        public static final int firebrick = 2131099862;

        /**
         * 花白色
         */
        public static final int floralwhite = 2131099863;

        /**
         * 森林绿
         */
        public static final int forestgreen = 2131099866;

        /**
         * 紫红色（洋红色）
         */
        public static final int fuchsia = 2131099867;

        /**
         * 淡灰色
         */
        public static final int gainsboro = 2131099868;

        /**
         * 幽灵白
         */
        public static final int ghostwhite = 2131099873;

        /**
         * 金色
         */
        public static final int gold = 2131099874;

        /**
         * 金麒麟色（金黄色）
         */
        public static final int goldenrod = 2131099875;

        public static final int grassgreen = 2131099876;

        /**
         * 灰色
         */
        public static final int gray = 2131099877;

        public static final int gray_8f = 2131099878;

        public static final int gray_F6F6F6 = 2131099879;

        public static final int gray_cc = 2131099880;

        /**
         * 淡绿色
         */
        public static final int green = 2131099881;

        /**
         * 绿黄色
         */
        public static final int greenyellow = 2131099882;

        /**
         * 半透明色
         */
        public static final int half_transparent = 2131099884;

        public static final int holo_blue_dark = 2131099887;

        /**
         * 蜜汁白（蜂蜜色）
         */
        public static final int honeydew = 2131099888;

        /**
         * 艳粉色
         */
        public static final int hotpink = 2131099889;

        /**
         * 印度红
         */
        public static final int indianred = 2131099890;

        /**
         * 靛青色
         */
        public static final int indigo = 2131099891;

        /**
         * 输入边框
         */
        public static final int input_border = 2131099892;

        public static final int invite_color_unfocus = 2131099893;

        /**
         * 象牙色
         */
        public static final int ivory = 2131099894;

        /**
         * 卡其色（黄褐色）
         */
        public static final int khaki = 2131099895;

        /**
         * 熏衣草花色（淡紫色）
         */
        public static final int lavender = 2131099896;

        /**
         * 淡紫红色
         */
        public static final int lavenderblush = 2131099897;

        /**
         * 草坪绿
         */
        public static final int lawngreen = 2131099898;

        /**
         * 视频背景
         */
        public static final int layout_video_bg = 2131099899;

        /**
         * 柠檬绸色（浅黄色）
         */
        public static final int lemonchiffon = 2131099900;

        /**
         * 浅蓝色
         */
        public static final int lightblue = 2131099907;

        /**
         * 淡珊瑚色（浅珊瑚色）
         */
        public static final int lightcoral = 2131099908;

        /**
         * 浅青色
         */
        public static final int lightcyan = 2131099909;

        /**
         * 浅秋麒麟黄
         */
        public static final int lightgoldenrodyellow = 2131099910;

        /**
         * 浅灰色
         */
        public static final int lightgray = 2131099911;

        /**
         * 浅绿色
         */
        public static final int lightgreen = 2131099912;

        /**
         * 浅粉色
         */
        public static final int lightpink = 2131099913;

        /**
         * 浅鲑红色
         */
        public static final int lightsalmon = 2131099914;

        /**
         * 浅海藻绿
         */
        public static final int lightseagreen = 2131099915;

        /**
         * 浅天蓝色
         */
        public static final int lightskyblue = 2131099916;

        /**
         * 浅瓦灰色
         */
        public static final int lightslategray = 2131099917;

        /**
         * 浅钢蓝色
         */
        public static final int lightsteelblue = 2131099918;

        /**
         * 浅黄色
         */
        public static final int lightyellow = 2131099919;

        /**
         * 酸橙色
         */
        public static final int lime = 2131099920;

        /**
         * 酸橙绿
         */
        public static final int limegreen = 2131099921;

        /**
         * 线条颜色
         */
        public static final int lineColor = 2131099922;

        public static final int lineColor_1 = 2131099923;

        /**
         * 亚麻色
         */
        public static final int linen = 2131099924;

        /**
         * 登录图标
         */
        public static final int login_icon_tint = 2131099925;

        public static final int main_tab_home_selected = 2131100532;

        public static final int main_tab_selected = 2131100533;

        public static final int main_tab_unselected = 2131100534;

        /**
         * 紫红色（褐紫红色）
         */
        public static final int maroon = 2131100535;

        /**
         * 间透蓝波色（中间碧绿色）
         */
        public static final int mediumaquamarine = 2131100700;

        /**
         * 间透蓝色（中蓝色）
         */
        public static final int mediumblue = 2131100701;

        /**
         * 间透蓝兰色（中兰花色）
         */
        public static final int mediumorchid = 2131100702;

        /**
         * 间透蓝紫色（中紫色）
         */
        public static final int mediumpurple = 2131100703;

        /**
         * 间透蓝海色（中海藻绿）
         */
        public static final int mediumseagreen = 2131100704;

        /**
         * 间透蓝板岩色（中岩兰色）
         */
        public static final int mediumslateblue = 2131100705;

        /**
         * 间透蓝春色（中春绿色）
         */
        public static final int mediumspringgreen = 2131100706;

        /**
         * 适中宝石色（中绿宝石）
         */
        public static final int mediumturquoise = 2131100707;

        /**
         * 中违紫罗兰色
         */
        public static final int mediumvioletred = 2131100708;

        /**
         * 深夜蓝（午夜蓝）
         */
        public static final int midnightblue = 2131100709;

        /**
         * 薄荷奶油色
         */
        public static final int mintcream = 2131100710;

        /**
         * 妩媚的粉红
         */
        public static final int mistyrose = 2131100711;

        /**
         * 鹿皮色（鹿皮鞋）
         */
        public static final int moccasin = 2131100712;

        /**
         * 纳瓦霍白
         */
        public static final int navajowhite = 2131100773;

        /**
         * 海军蓝
         */
        public static final int navy = 2131100774;

        /**
         * 旧的蕾丝色（老花色）
         */
        public static final int oldlace = 2131100813;

        /**
         * 橄榄色
         */
        public static final int olive = 2131100814;

        /**
         * 橄榄土褐色
         */
        public static final int olivedrab = 2131100815;

        /**
         * 橙色
         */
        public static final int orange = 2131100816;

        /**
         * 橙红色
         */
        public static final int orangered = 2131100817;

        /**
         * 淡紫色（兰花的紫色）
         */
        public static final int orchid = 2131100818;

        public static final int page_bg = 2131100819;

        public static final int palegoldenrod = 2131100820;

        /**
         * 苍绿色
         */
        public static final int palegreen = 2131100821;

        /**
         * 弱绿宝石
         */
        public static final int paleturquoise = 2131100822;

        /**
         * 弱紫罗兰色
         */
        public static final int palevioletred = 2131100823;

        /**
         * 番木瓜色（番木瓜）
         */
        public static final int papayawhip = 2131100824;

        /**
         * 桃子色（桃色）
         */
        public static final int peachpuff = 2131100825;

        /**
         * 秘鲁色
         */
        public static final int peru = 2131100830;

        /**
         * 粉红色
         */
        public static final int pink = 2131100840;

        /**
         * 李子色
         */
        public static final int plum = 2131100841;

        /**
         * 粉蓝色（火药蓝）
         */
        public static final int powderblue = 2131100843;

        /**
         * 紫色
         */
        public static final int purple = 2131100855;

        public static final int rd_accent_bg = 2131100856;

        public static final int rd_accent_line = 2131100857;

        public static final int rd_card = 2131100858;

        public static final int rd_field = 2131100859;

        public static final int rd_ink = 2131100860;

        public static final int rd_ink_value = 2131100861;

        public static final int rd_label = 2131100862;

        public static final int rd_line = 2131100863;

        public static final int rd_step_bg = 2131100864;

        public static final int rd_step_line = 2131100865;

        public static final int rd_step_press = 2131100866;

        public static final int reader_header_title = 2131100867;

        public static final int reader_page_background = 2131100868;

        /**
         * 红色
         */
        public static final int red = 2131100869;

        /**
         * 玫瑰棕色
         */
        public static final int rosybrown = 2131100883;

        /**
         * 品蓝色（皇家蓝）
         */
        public static final int royalblue = 2131100884;

        /**
         * 重褐色（马鞍棕色）
         */
        public static final int saddlebrown = 2131100885;

        /**
         * 镁橙色
         */
        public static final int salmon = 2131100886;

        /**
         * 沙棕色
         */
        public static final int sandybrown = 2131100887;

        /**
         * 海绿色
         */
        public static final int seagreen = 2131100888;

        /**
         * 海贝色（海贝壳）
         */
        public static final int seashell = 2131100889;

        public static final int selector_read_setting_chip_text = 2131100895;

        /**
         * 赭色（赭土）
         */
        public static final int sienna = 2131100896;

        /**
         * 银灰色
         */
        public static final int silver = 2131100897;

        /**
         * 天蓝色
         */
        public static final int skyblue = 2131100898;

        /**
         * 岩兰色
         */
        public static final int slateblue = 2131100899;

        /**
         * 灰瓦色（石板灰）
         */
        public static final int slategray = 2131100900;

        /**
         * 雪色
         */
        public static final int snow = 2131100901;

        /**
         * 春绿色
         */
        public static final int springgreen = 2131100902;

        /**
         * 钢蓝色（铁青色）
         */
        public static final int steelblue = 2131100903;

        public static final int tab_selector = 2131100910;

        public static final int tab_text_color_selector = 2131100911;

        public static final int tag_focus = 2131100912;

        public static final int tag_unfocus = 2131100913;

        /**
         * 茶色（日晒色）
         */
        public static final int tan = 2131100914;

        /**
         * 凫蓝色（水蓝色）
         */
        public static final int teal = 2131100915;

        public static final int text_main = 2131100916;

        public static final int text_normal = 2131100917;

        public static final int text_secondary = 2131100918;

        public static final int text_third = 2131100919;

        public static final int theme1 = 2131100920;

        public static final int theme2 = 2131100921;

        public static final int theme3 = 2131100922;

        public static final int theme4 = 2131100923;

        /**
         * 蓟色（苕色）
         */
        public static final int thistle = 2131100924;

        /**
         * 番茄色
         */
        public static final int tomato = 2131100925;

        /**
         * 透明
         */
        public static final int transparent = 2131100930;

        public static final int transparent_1 = 2131100931;

        public static final int transparent_2 = 2131100932;

        public static final int transparent_3 = 2131100933;

        /**
         * 青绿色
         */
        public static final int turquoise = 2131100934;

        /**
         * 主品牌色
         */
        public static final int ui_brand = 2131100935;

        public static final int ui_detail_accent_text = 2131100936;

        public static final int ui_detail_badge = 2131100937;

        public static final int ui_detail_bar = 2131100938;

        public static final int ui_detail_card = 2131100939;

        public static final int ui_detail_card_alt = 2131100940;

        public static final int ui_detail_divider = 2131100941;

        public static final int ui_detail_dot_off = 2131100942;

        public static final int ui_detail_dot_on = 2131100943;

        public static final int ui_detail_ghost_line = 2131100944;

        public static final int ui_detail_hint = 2131100945;

        public static final int ui_detail_ink = 2131100946;

        public static final int ui_detail_ink2 = 2131100947;

        public static final int ui_detail_input = 2131100948;

        public static final int ui_detail_line = 2131100949;

        public static final int ui_detail_meta = 2131100950;

        public static final int ui_detail_page = 2131100951;

        public static final int ui_detail_track = 2131100952;

        public static final int ui_detail_wash = 2131100953;

        public static final int ui_detail_wash_line = 2131100954;

        public static final int ui_disk_acc_line = 2131100955;

        public static final int ui_disk_acc_soft = 2131100956;

        public static final int ui_disk_bar = 2131100957;

        public static final int ui_disk_card = 2131100958;

        public static final int ui_disk_check_line = 2131100959;

        public static final int ui_disk_chip = 2131100960;

        public static final int ui_disk_chip_line = 2131100961;

        public static final int ui_disk_code_bg = 2131100962;

        public static final int ui_disk_code_ink = 2131100963;

        public static final int ui_disk_code_line = 2131100964;

        public static final int ui_disk_code_sub = 2131100965;

        public static final int ui_disk_danger = 2131100966;

        public static final int ui_disk_danger_bg = 2131100967;

        public static final int ui_disk_danger_ink = 2131100968;

        public static final int ui_disk_dim = 2131100969;

        public static final int ui_disk_divider = 2131100970;

        public static final int ui_disk_empty = 2131100971;

        public static final int ui_disk_hint = 2131100972;

        public static final int ui_disk_icon = 2131100973;

        public static final int ui_disk_icon_off = 2131100974;

        public static final int ui_disk_ink = 2131100975;

        public static final int ui_disk_ink2 = 2131100976;

        public static final int ui_disk_line = 2131100977;

        public static final int ui_disk_meta = 2131100978;

        public static final int ui_disk_page = 2131100979;

        public static final int ui_disk_sel_bg = 2131100980;

        public static final int ui_disk_track = 2131100981;

        public static final int ui_disk_warn = 2131100982;

        /**
         * 分割线色
         */
        public static final int ui_divider = 2131100983;

        /**
         * 发现主题强调色。
         */
        public static final int ui_find_accent = 2131100984;

        public static final int ui_find_badge = 2131100985;

        public static final int ui_find_bar = 2131100986;

        public static final int ui_find_box_bg = 2131100987;

        public static final int ui_find_box_line = 2131100988;

        public static final int ui_find_card = 2131100989;

        public static final int ui_find_divider = 2131100990;

        public static final int ui_find_hero = 2131100991;

        public static final int ui_find_hero_line = 2131100992;

        public static final int ui_find_hint = 2131100993;

        public static final int ui_find_ink = 2131100994;

        public static final int ui_find_ink2 = 2131100995;

        public static final int ui_find_line = 2131100996;

        public static final int ui_find_meta = 2131100997;

        public static final int ui_find_page = 2131100998;

        public static final int ui_find_pill_bg = 2131100999;

        public static final int ui_find_pill_line = 2131101000;

        public static final int ui_home_bar = 2131101001;

        public static final int ui_home_card = 2131101002;

        public static final int ui_home_chip_bg = 2131101003;

        public static final int ui_home_chip_text = 2131101004;

        public static final int ui_home_divider = 2131101005;

        public static final int ui_home_hint = 2131101006;

        public static final int ui_home_ink = 2131101007;

        public static final int ui_home_ink2 = 2131101008;

        public static final int ui_home_line = 2131101009;

        public static final int ui_home_meta = 2131101010;

        public static final int ui_home_page = 2131101011;

        public static final int ui_my_box_bg = 2131101012;

        public static final int ui_my_divider = 2131101013;

        public static final int ui_my_seal_stroke = 2131101014;

        public static final int ui_my_shadow = 2131101015;

        public static final int ui_my_stroke = 2131101016;

        public static final int ui_my_track = 2131101017;

        public static final int ui_page_bg = 2131101018;

        public static final int ui_shelf_accent_line = 2131101019;

        public static final int ui_shelf_accent_text = 2131101020;

        public static final int ui_shelf_accent_wash = 2131101021;

        public static final int ui_shelf_badge_bg = 2131101022;

        public static final int ui_shelf_card = 2131101023;

        public static final int ui_shelf_chip_text = 2131101024;

        public static final int ui_shelf_cover_edge = 2131101025;

        public static final int ui_shelf_danger = 2131101026;

        public static final int ui_shelf_fill = 2131101027;

        public static final int ui_shelf_fill_soft = 2131101028;

        public static final int ui_shelf_hint = 2131101029;

        public static final int ui_shelf_ink = 2131101030;

        public static final int ui_shelf_ink2 = 2131101031;

        public static final int ui_shelf_line = 2131101032;

        public static final int ui_shelf_meta = 2131101033;

        public static final int ui_shelf_ripple = 2131101034;

        public static final int ui_shelf_track = 2131101035;

        public static final int ui_sub_accent = 2131101036;

        public static final int ui_sub_accent_ink = 2131101037;

        public static final int ui_sub_accent_line = 2131101038;

        public static final int ui_sub_accent_soft = 2131101039;

        public static final int ui_sub_bar = 2131101040;

        public static final int ui_sub_btn_text = 2131101041;

        public static final int ui_sub_card = 2131101042;

        public static final int ui_sub_card_alt = 2131101043;

        public static final int ui_sub_cover_fill = 2131101044;

        public static final int ui_sub_cover_line = 2131101045;

        public static final int ui_sub_danger = 2131101046;

        public static final int ui_sub_danger_bg = 2131101047;

        public static final int ui_sub_danger_ink = 2131101048;

        public static final int ui_sub_divider = 2131101049;

        public static final int ui_sub_field = 2131101050;

        public static final int ui_sub_field_line = 2131101051;

        public static final int ui_sub_fill = 2131101052;

        public static final int ui_sub_fill_soft = 2131101053;

        public static final int ui_sub_hint = 2131101054;

        public static final int ui_sub_icon = 2131101055;

        public static final int ui_sub_icon_off = 2131101056;

        public static final int ui_sub_ink = 2131101057;

        public static final int ui_sub_ink2 = 2131101058;

        public static final int ui_sub_line = 2131101059;

        public static final int ui_sub_meta = 2131101060;

        public static final int ui_sub_page = 2131101061;

        public static final int ui_sub_press = 2131101062;

        public static final int ui_sub_ripple = 2131101063;

        public static final int ui_sub_scrim = 2131101064;

        public static final int ui_sub_track = 2131101065;

        /**
         * 文字主色
         */
        public static final int ui_text = 2131101066;

        /**
         * 次级文字色
         */
        public static final int ui_text_secondary = 2131101067;

        /**
         * 标题色
         */
        public static final int ui_title = 2131101068;

        public static final int video_bg = 2131101069;

        public static final int video_close_bg = 2131101070;

        public static final int video_title = 2131101071;

        /**
         * 紫罗兰色
         */
        public static final int violet = 2131101072;

        /**
         * 小麦色
         */
        public static final int wheat = 2131101073;

        /**
         * 白色
         */
        public static final int white = 2131101074;

        /**
         * 烟白色
         */
        public static final int whitesmoke = 2131101087;

        /**
         * 黄色
         */
        public static final int yellow = 2131101088;

        private color() {
        }
    }

    public static final class dimen {

        /**
         * Default screen margins, per the Android Design guidelines.
         */
        public static final int activity_horizontal_margin = 2131165265;

        public static final int activity_vertical_margin = 2131165266;

        public static final int detail_avatar = 2131165332;

        public static final int detail_avatar_lg = 2131165333;

        public static final int detail_bar_h = 2131165334;

        public static final int detail_bottom_h = 2131165335;

        public static final int detail_bottom_icon = 2131165336;

        public static final int detail_card_r = 2131165337;

        public static final int detail_cover_r = 2131165338;

        public static final int detail_dot = 2131165339;

        public static final int detail_dot_on_w = 2131165340;

        public static final int detail_gap = 2131165341;

        public static final int detail_gap_l = 2131165342;

        public static final int detail_gap_s = 2131165343;

        public static final int detail_icon = 2131165344;

        public static final int detail_icon_box = 2131165345;

        public static final int detail_icon_s = 2131165346;

        public static final int detail_input_h = 2131165347;

        public static final int detail_pad = 2131165348;

        public static final int detail_pad_s = 2131165349;

        public static final int detail_pill_h = 2131165350;

        public static final int detail_play = 2131165351;

        public static final int detail_side_btn = 2131165352;

        public static final int detail_stage_pad = 2131165353;

        public static final int detail_stage_r = 2131165354;

        public static final int detail_track_h = 2131165355;

        public static final int dp_10 = 2131165359;

        public static final int dp_15 = 2131165360;

        public static final int dp_30 = 2131165361;

        public static final int dp_5 = 2131165364;

        public static final int fab_margin = 2131165370;

        public static final int find_accent_bar_h = 2131165381;

        public static final int find_accent_bar_w = 2131165382;

        public static final int find_bar_h = 2131165383;

        public static final int find_box = 2131165384;

        public static final int find_box_lg = 2131165385;

        public static final int find_box_r = 2131165386;

        public static final int find_card_h = 2131165387;

        public static final int find_card_r = 2131165388;

        public static final int find_chevron = 2131165389;

        public static final int find_gap = 2131165390;

        public static final int find_hero_h = 2131165391;

        public static final int find_hero_r = 2131165392;

        public static final int find_icon = 2131165393;

        public static final int find_icon_lg = 2131165394;

        public static final int find_icon_sm = 2131165395;

        public static final int find_page_pad = 2131165396;

        public static final int find_page_top = 2131165397;

        public static final int find_section_gap = 2131165398;

        public static final int find_tip_dot = 2131165399;

        public static final int font_h3 = 2131165400;

        public static final int font_h4 = 2131165401;

        /**
         * 标题字号。
         */
        public static final int font_title = 2131165402;

        public static final int grid_expected_size = 2131165403;

        public static final int home_bar_h = 2131165411;

        public static final int home_bar_pad_h = 2131165412;

        public static final int home_card_r = 2131165413;

        public static final int home_cover_r = 2131165414;

        public static final int home_fade_w = 2131165415;

        public static final int home_grid_gap = 2131165416;

        public static final int home_icon_box = 2131165417;

        public static final int home_indicator_h = 2131165418;

        public static final int home_indicator_w = 2131165419;

        public static final int home_page_pad = 2131165420;

        public static final int home_row_gap = 2131165421;

        public static final int home_sheet_r = 2131165422;

        public static final int home_sub_bar_h = 2131165423;

        public static final int home_sub_chip_h = 2131165424;

        public static final int home_sub_chip_pad = 2131165425;

        public static final int home_sub_chip_r = 2131165426;

        public static final int home_sub_gap = 2131165427;

        public static final int home_tab_pad_h = 2131165428;

        public static final int image_size = 2131165429;

        /**
         * Default Navigation View header height, per the Android Design guidelines.
         */
        public static final int nav_header_height = 2131166290;

        /**
         * Default Navigation View header vertical spacing, per the Android Design
         * guidelines.
         */
        public static final int nav_header_vertical_spacing = 2131166291;

        public static final int shelf_accent_bar_h = 2131166351;

        public static final int shelf_accent_bar_w = 2131166352;

        public static final int shelf_badge = 2131166353;

        public static final int shelf_badge_inset = 2131166354;

        public static final int shelf_badge_radius = 2131166355;

        public static final int shelf_chip_h = 2131166356;

        public static final int shelf_chip_radius = 2131166357;

        public static final int shelf_cover_radius = 2131166358;

        public static final int shelf_cover_title_gap = 2131166359;

        public static final int shelf_empty_frame = 2131166360;

        public static final int shelf_empty_frame_line = 2131166361;

        public static final int shelf_grab_h = 2131166362;

        public static final int shelf_grab_w = 2131166363;

        public static final int shelf_grid_col_gap = 2131166364;

        public static final int shelf_grid_row_gap = 2131166365;

        public static final int shelf_icon_box = 2131166366;

        public static final int shelf_icon_box_radius = 2131166367;

        public static final int shelf_meta_line = 2131166368;

        public static final int shelf_pad_page = 2131166369;

        public static final int shelf_progress_gap = 2131166370;

        public static final int shelf_progress_h = 2131166371;

        public static final int shelf_row_cover_11 = 2131166372;

        public static final int shelf_row_cover_34_h = 2131166373;

        public static final int shelf_row_cover_34_w = 2131166374;

        public static final int shelf_row_cover_radius = 2131166375;

        public static final int shelf_row_gap = 2131166376;

        public static final int shelf_row_pad = 2131166377;

        public static final int shelf_row_radius = 2131166378;

        public static final int shelf_search_h = 2131166379;

        public static final int shelf_search_radius = 2131166380;

        public static final int shelf_selbar_h = 2131166381;

        public static final int shelf_selmark = 2131166382;

        public static final int shelf_title_line = 2131166383;

        public static final int sp_14 = 2131166384;

        public static final int ui_article_max_w = 2131166398;

        public static final int ui_content_max_w = 2131166399;

        public static final int ui_dialog_max_w = 2131166400;

        public static final int ui_disk_act_icon = 2131166401;

        public static final int ui_disk_act_row = 2131166402;

        public static final int ui_disk_avatar_badge = 2131166403;

        public static final int ui_disk_btn_h = 2131166404;

        public static final int ui_disk_btn_radius = 2131166405;

        public static final int ui_disk_card_radius = 2131166406;

        public static final int ui_disk_check = 2131166407;

        public static final int ui_disk_check_tick = 2131166408;

        public static final int ui_disk_chip_h = 2131166409;

        public static final int ui_disk_chip_radius = 2131166410;

        public static final int ui_disk_dialog_hpad = 2131166411;

        public static final int ui_disk_dialog_radius = 2131166412;

        public static final int ui_disk_divider_h = 2131166413;

        public static final int ui_disk_field_h = 2131166414;

        public static final int ui_disk_field_radius = 2131166415;

        public static final int ui_disk_hpad = 2131166416;

        public static final int ui_disk_icon_box = 2131166417;

        public static final int ui_disk_icon_box_icon = 2131166418;

        public static final int ui_disk_icon_box_radius = 2131166419;

        public static final int ui_disk_item_gap = 2131166420;

        public static final int ui_disk_item_h = 2131166421;

        public static final int ui_disk_nav_btn = 2131166422;

        public static final int ui_disk_nav_h = 2131166423;

        public static final int ui_disk_nav_icon = 2131166424;

        public static final int ui_disk_nav_icon_s = 2131166425;

        public static final int ui_disk_nav_radius = 2131166426;

        public static final int ui_disk_note_radius = 2131166427;

        public static final int ui_disk_search_h = 2131166428;

        public static final int ui_disk_search_radius = 2131166429;

        public static final int ui_disk_sheet_handle_h = 2131166430;

        public static final int ui_disk_sheet_handle_w = 2131166431;

        public static final int ui_disk_sheet_radius = 2131166432;

        public static final int ui_disk_sheet_row = 2131166433;

        public static final int ui_disk_tag_h = 2131166434;

        public static final int ui_disk_tag_radius = 2131166435;

        public static final int ui_disk_tag_text = 2131166436;

        public static final int ui_disk_thumb = 2131166437;

        public static final int ui_disk_thumb_icon = 2131166438;

        public static final int ui_disk_thumb_radius = 2131166439;

        public static final int ui_disk_tile_radius = 2131166440;

        public static final int ui_disk_track_h = 2131166441;

        public static final int ui_my_avatar = 2131166442;

        public static final int ui_my_bell = 2131166443;

        public static final int ui_my_bell_icon = 2131166444;

        public static final int ui_my_bell_top = 2131166445;

        public static final int ui_my_bottom_space = 2131166446;

        public static final int ui_my_btn_gap = 2131166447;

        public static final int ui_my_btn_h = 2131166448;

        public static final int ui_my_btn_icon = 2131166449;

        public static final int ui_my_btn_icon_gap = 2131166450;

        public static final int ui_my_btn_radius = 2131166451;

        public static final int ui_my_card_elevation = 2131166452;

        public static final int ui_my_card_lift = 2131166453;

        public static final int ui_my_card_pad_bottom = 2131166454;

        public static final int ui_my_card_pad_h = 2131166455;

        public static final int ui_my_card_pad_top = 2131166456;

        public static final int ui_my_card_radius = 2131166457;

        public static final int ui_my_chevron = 2131166458;

        public static final int ui_my_divider_inset = 2131166459;

        public static final int ui_my_dot = 2131166460;

        public static final int ui_my_fs_data = 2131166461;

        public static final int ui_my_fs_group = 2131166462;

        public static final int ui_my_fs_name = 2131166463;

        public static final int ui_my_fs_note = 2131166464;

        public static final int ui_my_fs_row = 2131166465;

        public static final int ui_my_fs_tiny = 2131166466;

        public static final int ui_my_fs_title = 2131166467;

        public static final int ui_my_group_bottom = 2131166468;

        public static final int ui_my_group_top = 2131166469;

        public static final int ui_my_head_h = 2131166470;

        public static final int ui_my_head_title_top = 2131166471;

        public static final int ui_my_head_x = 2131166472;

        public static final int ui_my_icon = 2131166473;

        public static final int ui_my_icon_box = 2131166474;

        public static final int ui_my_icon_box_radius = 2131166475;

        public static final int ui_my_icon_gap = 2131166476;

        public static final int ui_my_page_x = 2131166477;

        public static final int ui_my_row_h = 2131166478;

        public static final int ui_my_row_pad = 2131166479;

        public static final int ui_my_seal = 2131166480;

        public static final int ui_my_seal_radius = 2131166481;

        public static final int ui_my_stat_line_h = 2131166482;

        public static final int ui_my_stat_top = 2131166483;

        public static final int ui_sub_bar_btn = 2131166484;

        public static final int ui_sub_bar_h = 2131166485;

        public static final int ui_sub_bar_icon = 2131166486;

        public static final int ui_sub_bottom_space = 2131166487;

        public static final int ui_sub_btn_h = 2131166488;

        public static final int ui_sub_btn_inline_h = 2131166489;

        public static final int ui_sub_btn_r = 2131166490;

        public static final int ui_sub_card_elevation = 2131166491;

        public static final int ui_sub_card_gap = 2131166492;

        public static final int ui_sub_card_pad = 2131166493;

        public static final int ui_sub_card_r = 2131166494;

        public static final int ui_sub_check = 2131166495;

        public static final int ui_sub_chevron = 2131166496;

        public static final int ui_sub_chip_h = 2131166497;

        public static final int ui_sub_chip_pad = 2131166498;

        public static final int ui_sub_chip_r = 2131166499;

        public static final int ui_sub_cover_h = 2131166500;

        public static final int ui_sub_cover_r = 2131166501;

        public static final int ui_sub_cover_w = 2131166502;

        public static final int ui_sub_divider_inset = 2131166503;

        public static final int ui_sub_dock_space = 2131166504;

        public static final int ui_sub_empty_icon = 2131166505;

        public static final int ui_sub_empty_top = 2131166506;

        public static final int ui_sub_field_h = 2131166507;

        public static final int ui_sub_field_r = 2131166508;

        public static final int ui_sub_fs_bar = 2131166509;

        public static final int ui_sub_fs_btn = 2131166510;

        public static final int ui_sub_fs_chip = 2131166511;

        public static final int ui_sub_fs_hero = 2131166512;

        public static final int ui_sub_fs_meta = 2131166513;

        public static final int ui_sub_fs_row = 2131166514;

        public static final int ui_sub_fs_row2 = 2131166515;

        public static final int ui_sub_fs_section = 2131166516;

        public static final int ui_sub_fs_sub = 2131166517;

        public static final int ui_sub_fs_tiny = 2131166518;

        public static final int ui_sub_group_bottom = 2131166519;

        public static final int ui_sub_group_top = 2131166520;

        public static final int ui_sub_icon = 2131166521;

        public static final int ui_sub_icon_box = 2131166522;

        public static final int ui_sub_icon_box_r = 2131166523;

        public static final int ui_sub_icon_gap = 2131166524;

        public static final int ui_sub_pad = 2131166525;

        public static final int ui_sub_pad_s = 2131166526;

        public static final int ui_sub_pad_xs = 2131166527;

        public static final int ui_sub_row_h = 2131166528;

        public static final int ui_sub_row_h2 = 2131166529;

        public static final int ui_sub_row_pad = 2131166530;

        public static final int ui_sub_seal = 2131166531;

        public static final int ui_sub_seg_h = 2131166532;

        public static final int ui_sub_thumb = 2131166533;

        public static final int ui_sub_tile = 2131166534;

        public static final int ui_sub_tile_r = 2131166535;

        public static final int ui_two_pane_list_w = 2131166536;

        private dimen() {
        }
    }

    public static final class drawable {

        public static final int add_no = 2131230840;

        public static final int add_yes = 2131230841;

        public static final int back = 2131230856;

        public static final int back_ic = 2131230857;

        public static final int bar_bg = 2131230859;

        public static final int baseline_search_24 = 2131230860;

        public static final int beijing = 2131230861;

        public static final int bg_audio_badge = 2131230862;

        public static final int bg_bell_circle = 2131230863;

        public static final int bg_bookshelf_popup = 2131230864;

        public static final int bg_btn_gradient = 2131230865;

        public static final int bg_btn_outline = 2131230866;

        public static final int bg_cancle = 2131230867;

        public static final int bg_card = 2131230868;

        public static final int bg_card_dark = 2131230869;

        public static final int bg_checkbox_checked = 2131230870;

        public static final int bg_checkbox_unchecked = 2131230871;

        public static final int bg_circle_accent = 2131230872;

        public static final int bg_circle_gray = 2131230873;

        public static final int bg_disk_icon = 2131230874;

        public static final int bg_disk_item = 2131230875;

        public static final int bg_edit = 2131230876;

        public static final int bg_highlight_color_1 = 2131230877;

        public static final int bg_highlight_color_2 = 2131230878;

        public static final int bg_highlight_color_3 = 2131230879;

        public static final int bg_highlight_color_4 = 2131230880;

        public static final int bg_highlight_color_5 = 2131230881;

        public static final int bg_icon_circle = 2131230882;

        public static final int bg_input_box = 2131230883;

        public static final int bg_login_logo = 2131230884;

        public static final int bg_my = 2131230885;

        public static final int bg_option_normal = 2131230886;

        public static final int bg_option_selected = 2131230887;

        public static final int bg_read_setting_chip = 2131230888;

        public static final int bg_read_setting_dialog = 2131230889;

        public static final int bg_read_setting_tab = 2131230890;

        public static final int bg_read_setting_tab_selected = 2131230891;

        public static final int bg_read_setting_tts = 2131230892;

        public static final int bg_reader_card = 2131230893;

        public static final int bg_reader_filter_bar = 2131230894;

        public static final int bg_reader_note_badge = 2131230896;

        public static final int bg_reader_note_button_primary = 2131230897;

        public static final int bg_reader_note_button_secondary = 2131230898;

        public static final int bg_reader_note_dialog = 2131230899;

        public static final int bg_reader_note_editor_field = 2131230900;

        public static final int bg_reader_note_field = 2131230901;

        public static final int bg_reader_note_panel = 2131230902;

        public static final int bg_reader_note_quote = 2131230903;

        public static final int bg_reader_tab_selected = 2131230904;

        public static final int bg_reader_tab_unselected = 2131230905;

        public static final int bg_save = 2131230906;

        public static final int bg_seleter = 2131230907;

        public static final int bg_tag_item = 2131230908;

        public static final int bg_toc_handle = 2131230909;

        public static final int bg_web = 2131230910;

        public static final int blue_raduis_bg = 2131230911;

        public static final int blue_soild_bg = 2131230912;

        public static final int blue_text_color = 2131230913;

        public static final int bottom_navigation_item_selector = 2131230914;

        public static final int btn_addfile = 2131230917;

        public static final int btn_comment = 2131230922;

        public static final int btn_shape_disable = 2131230927;

        public static final int button_main_blue = 2131230930;

        public static final int button_main_gray = 2131230931;

        public static final int button_tabitem = 2131230932;

        public static final int button_tabitem_dark = 2131230933;

        public static final int button_tabitem_select = 2131230934;

        public static final int button_tabitem_select_dark = 2131230935;

        public static final int category_note_bg = 2131230936;

        public static final int chahao = 2131230937;

        public static final int clear_ic = 2131230938;

        public static final int code = 2131230939;

        public static final int color_selector = 2131230940;

        public static final int content_bg = 2131230941;

        public static final int daoru = 2131230942;

        public static final int delete_111 = 2131230943;

        public static final int dialog_bg = 2131230949;

        public static final int diann = 2131230950;

        public static final int disk = 2131230951;

        public static final int dot_normal_bg = 2131230952;

        public static final int dot_selected_bg = 2131230953;

        public static final int download_no = 2131230954;

        public static final int download_yes = 2131230955;

        public static final int edit_info_bg = 2131230956;

        public static final int email = 2131230957;

        public static final int et_bg = 2131230958;

        public static final int et_kuang = 2131230959;

        public static final int et_underline_selected = 2131230960;

        public static final int et_underline_unselected = 2131230961;

        public static final int found_selector = 2131231003;

        public static final int fuzhi = 2131231004;

        public static final int gray_text_color = 2131231005;

        public static final int home = 2131231006;

        public static final int home_no = 2131231007;

        public static final int home_yes = 2131231008;

        public static final int ic_action_bookshelf = 2131231009;

        public static final int ic_action_copy = 2131231010;

        public static final int ic_action_delete = 2131231011;

        public static final int ic_action_move = 2131231012;

        public static final int ic_action_rename = 2131231013;

        public static final int ic_action_share = 2131231014;

        public static final int ic_add_black_24dp = 2131231015;

        public static final int ic_album = 2131231016;

        public static final int ic_arrow_back_black_24dp = 2131231018;

        public static final int ic_arrow_forward_black_24dp = 2131231024;

        public static final int ic_arrow_right = 2131231028;

        public static final int ic_avatar_child = 2131231031;

        public static final int ic_avatar_elder = 2131231032;

        public static final int ic_avatar_female = 2131231033;

        public static final int ic_avatar_male = 2131231034;

        public static final int ic_back_circle_dark = 2131231035;

        public static final int ic_back_circle_light = 2131231036;

        public static final int ic_badge_audio = 2131231037;

        public static final int ic_badge_cloud = 2131231038;

        public static final int ic_badge_download = 2131231039;

        public static final int ic_badge_lock = 2131231040;

        public static final int ic_battery_std_24 = 2131231041;

        public static final int ic_bell = 2131231042;

        public static final int ic_bookmark_white_24dp = 2131231045;

        public static final int ic_brightness_day_white_24dp = 2131231046;

        public static final int ic_brightness_night_white_24dp = 2131231048;

        public static final int ic_bug_report_black_24dp = 2131231052;

        public static final int ic_button_minus_small = 2131231053;

        public static final int ic_button_plus_small = 2131231054;

        public static final int ic_check_black_24dp = 2131231061;

        public static final int ic_check_white = 2131231062;

        public static final int ic_checked = 2131231064;

        public static final int ic_circle = 2131231065;

        public static final int ic_clear_resized = 2131231069;

        public static final int ic_dashboard_black_24dp = 2131231076;

        public static final int ic_default_image = 2131231077;

        public static final int ic_discover_cloud = 2131231080;

        public static final int ic_discover_extract = 2131231081;

        public static final int ic_discover_web_collection = 2131231082;

        public static final int ic_disk_check_off = 2131231083;

        public static final int ic_disk_check_on = 2131231084;

        public static final int ic_expand_less_black_24dp = 2131231088;

        public static final int ic_expand_more_black_24dp = 2131231090;

        public static final int ic_fiber_new_black_24dp = 2131231091;

        public static final int ic_folder_selected = 2131231094;

        public static final int ic_format_size_white_24dp = 2131231095;

        public static final int ic_gesture_black_24dp = 2131231096;

        public static final int ic_home_black_24dp = 2131231130;

        public static final int ic_home_white_24dp = 2131231131;

        public static final int ic_import_book = 2131231133;

        public static final int ic_launcher_foreground = 2131231135;

        public static final int ic_lock_sync = 2131231137;

        public static final int ic_login_book = 2131231138;

        public static final int ic_login_code = 2131231139;

        public static final int ic_login_eye = 2131231140;

        public static final int ic_login_eye_off = 2131231141;

        public static final int ic_login_lock = 2131231142;

        public static final int ic_login_phone = 2131231143;

        public static final int ic_menu_gallery = 2131231153;

        public static final int ic_menu_search = 2131231154;

        public static final int ic_my_feedback = 2131231290;

        public static final int ic_my_guide = 2131231291;

        public static final int ic_my_history = 2131231292;

        public static final int ic_my_message = 2131231293;

        public static final int ic_my_reader_notes = 2131231294;

        public static final int ic_my_settings = 2131231295;

        public static final int ic_no_color = 2131231296;

        public static final int ic_notifications_black_24dp = 2131231297;

        public static final int ic_notifications_reading = 2131231298;

        public static final int ic_outline_cloud_24 = 2131231299;

        public static final int ic_outline_download_24 = 2131231300;

        public static final int ic_outline_feedback_24 = 2131231301;

        public static final int ic_outline_help_24 = 2131231302;

        public static final int ic_outline_history_24 = 2131231303;

        public static final int ic_outline_info_24 = 2131231304;

        public static final int ic_outline_link_24 = 2131231305;

        public static final int ic_outline_notes_24 = 2131231306;

        public static final int ic_outline_pause_24 = 2131231307;

        public static final int ic_outline_play_arrow_24 = 2131231308;

        public static final int ic_outline_settings_24 = 2131231309;

        public static final int ic_palette = 2131231310;

        public static final int ic_play_audio = 2131231312;

        public static final int ic_rd_minus = 2131231317;

        public static final int ic_rd_plus = 2131231318;

        public static final int ic_rd_tap = 2131231319;

        public static final int ic_remove_black_24dp = 2131231343;

        public static final int ic_search_black_24dp = 2131231347;

        public static final int ic_search_white_24dp = 2131231348;

        public static final int ic_star_black_24dp = 2131231356;

        public static final int ic_stop_black_24dp = 2131231357;

        public static final int ic_style_switch = 2131231358;

        public static final int ic_sub_book = 2131231359;

        public static final int ic_sub_check = 2131231360;

        public static final int ic_sub_chevron = 2131231361;

        public static final int ic_sub_close = 2131231362;

        public static final int ic_sub_doc = 2131231363;

        public static final int ic_sub_empty = 2131231364;

        public static final int ic_sub_headphones = 2131231365;

        public static final int ic_sub_help = 2131231366;

        public static final int ic_sub_image = 2131231367;

        public static final int ic_sub_info = 2131231368;

        public static final int ic_sub_key = 2131231369;

        public static final int ic_sub_logout = 2131231370;

        public static final int ic_sub_radio_off = 2131231371;

        public static final int ic_sub_radio_on = 2131231372;

        public static final int ic_sub_search = 2131231373;

        public static final int ic_sub_shield = 2131231374;

        public static final int ic_sub_sun = 2131231375;

        public static final int ic_sub_sync = 2131231376;

        public static final int ic_sub_tag = 2131231377;

        public static final int ic_sub_trash = 2131231378;

        public static final int ic_sub_user_x = 2131231379;

        public static final int ic_tab_find_off = 2131231380;

        public static final int ic_tab_find_on = 2131231381;

        public static final int ic_tab_home_off = 2131231382;

        public static final int ic_tab_home_on = 2131231383;

        public static final int ic_tab_me_off = 2131231384;

        public static final int ic_tab_me_on = 2131231385;

        public static final int ic_tab_shelf_off = 2131231386;

        public static final int ic_tab_shelf_on = 2131231387;

        public static final int ic_take_photo = 2131231388;

        public static final int ic_toc_black_24dp = 2131231389;

        public static final int ic_toc_close = 2131231390;

        public static final int ic_toc_white_24dp = 2131231391;

        public static final int ic_tts = 2131231394;

        public static final int ic_ui_advice = 2131231395;

        public static final int ic_ui_book_mark = 2131231396;

        public static final int ic_ui_chevron = 2131231397;

        public static final int ic_ui_detail_back = 2131231398;

        public static final int ic_ui_detail_back10 = 2131231399;

        public static final int ic_ui_detail_chat = 2131231400;

        public static final int ic_ui_detail_edit = 2131231401;

        public static final int ic_ui_detail_fwd10 = 2131231402;

        public static final int ic_ui_detail_like = 2131231403;

        public static final int ic_ui_detail_more = 2131231404;

        public static final int ic_ui_detail_pause = 2131231405;

        public static final int ic_ui_detail_play = 2131231406;

        public static final int ic_ui_detail_read = 2131231407;

        public static final int ic_ui_detail_shelf = 2131231408;

        public static final int ic_ui_detail_star = 2131231409;

        public static final int ic_ui_disk_back = 2131231410;

        public static final int ic_ui_disk_chevron = 2131231411;

        public static final int ic_ui_disk_clean = 2131231412;

        public static final int ic_ui_disk_close = 2131231413;

        public static final int ic_ui_disk_empty = 2131231414;

        public static final int ic_ui_disk_folder = 2131231415;

        public static final int ic_ui_disk_more = 2131231416;

        public static final int ic_ui_disk_new_folder = 2131231417;

        public static final int ic_ui_disk_plus = 2131231418;

        public static final int ic_ui_disk_search = 2131231419;

        public static final int ic_ui_disk_sort = 2131231420;

        public static final int ic_ui_disk_tick = 2131231421;

        public static final int ic_ui_disk_upload = 2131231422;

        public static final int ic_ui_disk_warn = 2131231423;

        public static final int ic_ui_find_chevron = 2131231424;

        public static final int ic_ui_find_cloud = 2131231425;

        public static final int ic_ui_find_compass = 2131231426;

        public static final int ic_ui_find_extract = 2131231427;

        public static final int ic_ui_find_link = 2131231428;

        public static final int ic_ui_guide = 2131231429;

        public static final int ic_ui_history = 2131231430;

        public static final int ic_ui_home_filter = 2131231431;

        public static final int ic_ui_home_more = 2131231432;

        public static final int ic_ui_message = 2131231433;

        public static final int ic_ui_note = 2131231434;

        public static final int ic_ui_pen = 2131231435;

        public static final int ic_ui_settings = 2131231436;

        public static final int ic_ui_shelf_empty = 2131231437;

        public static final int ic_ui_shelf_grid = 2131231438;

        public static final int ic_ui_shelf_import = 2131231439;

        public static final int ic_ui_shelf_list = 2131231440;

        public static final int ic_ui_shelf_ratio_11 = 2131231441;

        public static final int ic_ui_shelf_ratio_34 = 2131231442;

        public static final int ic_uncheck = 2131231443;

        public static final int ic_view_carousel_black_24dp = 2131231445;

        public static final int ic_view_day_black_24dp = 2131231446;

        public static final int ic_view_list_black_24dp = 2131231447;

        public static final int ic_view_module_black_24dp = 2131231448;

        public static final int ic_wrap_text_white_24dp = 2131231455;

        public static final int info_bg = 2131231456;

        public static final int library_rating_bg = 2131231457;

        public static final int library_rating_bg_round_light = 2131231458;

        public static final int ll_bg = 2131231459;

        public static final int login_button_bg = 2131231472;

        public static final int me_selector = 2131231495;

        public static final int no_cover = 2131231557;

        public static final int note_indicator_bg = 2131231558;

        public static final int note_selector = 2131231559;

        public static final int password = 2131231573;

        public static final int photo = 2131231580;

        public static final int progress_white = 2131231584;

        public static final int ripple_row = 2131231610;

        public static final int search_111 = 2131231623;

        public static final int search_bar_background = 2131231624;

        public static final int search_bg = 2131231625;

        public static final int search_ic = 2131231626;

        public static final int seekbar_bg = 2131231627;

        public static final int seekbar_thumb = 2131231628;

        public static final int select_checkbox = 2131231633;

        public static final int select_checkbox_new = 2131231634;

        public static final int select_table_indicator = 2131231635;

        public static final int selector_btn_oneclick = 2131231636;

        public static final int selector_btn_primary = 2131231637;

        public static final int selector_btn_shape = 2131231639;

        public static final int selector_checkbox = 2131231640;

        public static final int selector_read_setting_chip = 2131231642;

        public static final int shape_2e86ee_con = 2131231643;

        public static final int shape_circle_f5f5f5 = 2131231646;

        public static final int shape_con_f2f2f2 = 2131231647;

        public static final int shape_message_dialog_corner = 2131231648;

        public static final int shape_round_gray = 2131231649;

        public static final int shape_tag_author = 2131231650;

        public static final int shape_top_16dp_white = 2131231651;

        public static final int shape_white_22dp = 2131231653;

        public static final int shelf_selector = 2131231654;

        public static final int shibai = 2131231655;

        public static final int shuxin = 2131231656;

        public static final int side_nav_bar_dark = 2131231657;

        public static final int side_nav_bar_light = 2131231658;

        public static final int solid_shape_accent = 2131231659;

        public static final int solid_shape_bottom_line = 2131231660;

        public static final int solid_white_bg = 2131231661;

        public static final int solid_white_no_stroke_bg = 2131231662;

        public static final int tab_indicator_capsule = 2131231663;

        public static final int tab_line = 2131231664;

        public static final int tab_line_none = 2131231665;

        public static final int tab_selector = 2131231666;

        public static final int tab_text_color_selector = 2131231667;

        public static final int telephone = 2131231668;

        public static final int theme1 = 2131231670;

        public static final int theme2 = 2131231671;

        public static final int theme3 = 2131231672;

        public static final int theme4 = 2131231673;

        public static final int theme5 = 2131231674;

        public static final int theme_bg_blue = 2131231675;

        public static final int theme_bg_dark = 2131231676;

        public static final int theme_bg_green = 2131231677;

        public static final int theme_bg_pink = 2131231678;

        public static final int three = 2131231679;

        public static final int top = 2131231687;

        public static final int ui_detail_bottom = 2131231688;

        public static final int ui_detail_card = 2131231689;

        public static final int ui_detail_cover = 2131231690;

        public static final int ui_detail_ghost = 2131231691;

        public static final int ui_detail_icon_box = 2131231692;

        public static final int ui_detail_input = 2131231693;

        public static final int ui_detail_notice = 2131231694;

        public static final int ui_detail_pill = 2131231695;

        public static final int ui_detail_play = 2131231696;

        public static final int ui_detail_player = 2131231697;

        public static final int ui_detail_read = 2131231698;

        public static final int ui_detail_side = 2131231699;

        public static final int ui_detail_stage = 2131231700;

        public static final int ui_disk_badge_danger = 2131231701;

        public static final int ui_disk_btn_danger = 2131231702;

        public static final int ui_disk_btn_ghost = 2131231703;

        public static final int ui_disk_btn_primary = 2131231704;

        public static final int ui_disk_card = 2131231705;

        public static final int ui_disk_chip = 2131231706;

        public static final int ui_disk_chip_on = 2131231707;

        public static final int ui_disk_code_box = 2131231708;

        public static final int ui_disk_dialog_bg = 2131231709;

        public static final int ui_disk_divider_v = 2131231710;

        public static final int ui_disk_field = 2131231711;

        public static final int ui_disk_fileline = 2131231712;

        public static final int ui_disk_icon_box = 2131231713;

        public static final int ui_disk_icon_box_soft = 2131231714;

        public static final int ui_disk_nav_btn = 2131231715;

        public static final int ui_disk_note = 2131231716;

        public static final int ui_disk_prog_fill = 2131231717;

        public static final int ui_disk_prog_track = 2131231718;

        public static final int ui_disk_search_box = 2131231719;

        public static final int ui_disk_sel_bg = 2131231720;

        public static final int ui_disk_sheet_bg = 2131231721;

        public static final int ui_disk_sheet_handle = 2131231722;

        public static final int ui_disk_tag = 2131231723;

        public static final int ui_disk_thumb = 2131231724;

        public static final int ui_disk_tick_on = 2131231725;

        public static final int ui_disk_tick_ring = 2131231726;

        public static final int ui_disk_tile = 2131231727;

        public static final int ui_disk_track = 2131231728;

        public static final int ui_disk_track_fill = 2131231729;

        public static final int ui_find_accent_bar = 2131231730;

        public static final int ui_find_badge = 2131231731;

        public static final int ui_find_bar_bg = 2131231732;

        public static final int ui_find_box = 2131231733;

        public static final int ui_find_box_lg = 2131231734;

        public static final int ui_find_card = 2131231735;

        public static final int ui_find_hero = 2131231736;

        public static final int ui_find_pill = 2131231737;

        public static final int ui_home_bar_bg = 2131231738;

        public static final int ui_home_card = 2131231739;

        public static final int ui_home_chip_on = 2131231740;

        public static final int ui_home_cover_bg = 2131231741;

        public static final int ui_home_cover_outline = 2131231742;

        public static final int ui_home_cover_ph = 2131231743;

        public static final int ui_home_fade_right = 2131231744;

        public static final int ui_home_icon_box = 2131231745;

        public static final int ui_home_sub_bar_bg = 2131231746;

        public static final int ui_home_tab_indicator = 2131231747;

        public static final int ui_my_btn_ghost = 2131231748;

        public static final int ui_my_card = 2131231749;

        public static final int ui_my_icon_box = 2131231750;

        public static final int ui_my_seal_inner = 2131231751;

        public static final int ui_rd_card = 2131231752;

        public static final int ui_rd_select = 2131231753;

        public static final int ui_rd_step_minus = 2131231754;

        public static final int ui_rd_step_plus = 2131231755;

        public static final int ui_rd_switch_off = 2131231756;

        public static final int ui_rd_switch_on = 2131231757;

        public static final int ui_rd_track = 2131231758;

        public static final int ui_rd_value = 2131231759;

        public static final int ui_shelf_badge_bg = 2131231760;

        public static final int ui_shelf_card = 2131231761;

        public static final int ui_shelf_chip = 2131231762;

        public static final int ui_shelf_chip_off = 2131231763;

        public static final int ui_shelf_chip_on = 2131231764;

        public static final int ui_shelf_cover_edge = 2131231765;

        public static final int ui_shelf_cover_edge_row = 2131231766;

        public static final int ui_shelf_cover_frame = 2131231767;

        public static final int ui_shelf_ghost_btn = 2131231768;

        public static final int ui_shelf_grab = 2131231769;

        public static final int ui_shelf_icon_box = 2131231770;

        public static final int ui_shelf_opt_off = 2131231771;

        public static final int ui_shelf_opt_on = 2131231772;

        public static final int ui_shelf_progress = 2131231773;

        public static final int ui_shelf_row_ripple = 2131231774;

        public static final int ui_shelf_search_bg = 2131231775;

        public static final int ui_shelf_sheet_bg = 2131231776;

        public static final int ui_sub_btn_danger = 2131231777;

        public static final int ui_sub_btn_danger_off = 2131231778;

        public static final int ui_sub_btn_danger_on = 2131231779;

        public static final int ui_sub_btn_ghost = 2131231780;

        public static final int ui_sub_btn_primary = 2131231781;

        public static final int ui_sub_btn_primary_off = 2131231782;

        public static final int ui_sub_btn_primary_on = 2131231783;

        public static final int ui_sub_card = 2131231784;

        public static final int ui_sub_check_off = 2131231785;

        public static final int ui_sub_check_on = 2131231786;

        public static final int ui_sub_chip = 2131231787;

        public static final int ui_sub_chip_on = 2131231788;

        public static final int ui_sub_code_btn = 2131231789;

        public static final int ui_sub_cover = 2131231790;

        public static final int ui_sub_cover_edge = 2131231791;

        public static final int ui_sub_danger_btn = 2131231792;

        public static final int ui_sub_dialog = 2131231793;

        public static final int ui_sub_field = 2131231794;

        public static final int ui_sub_field_off = 2131231795;

        public static final int ui_sub_field_on = 2131231796;

        public static final int ui_sub_icon_box = 2131231797;

        public static final int ui_sub_icon_box_danger = 2131231798;

        public static final int ui_sub_list_card = 2131231799;

        public static final int ui_sub_pill = 2131231800;

        public static final int ui_sub_progress = 2131231801;

        public static final int ui_sub_ripple = 2131231802;

        public static final int ui_sub_ripple_card = 2131231803;

        public static final int ui_sub_seal = 2131231804;

        public static final int ui_sub_search = 2131231805;

        public static final int ui_sub_seg_off = 2131231806;

        public static final int ui_sub_seg_on = 2131231807;

        public static final int ui_sub_segment = 2131231808;

        public static final int ui_sub_sheet_handle = 2131231809;

        public static final int ui_sub_sheet_top = 2131231810;

        public static final int ui_sub_switch_thumb = 2131231811;

        public static final int ui_sub_switch_thumb_off = 2131231812;

        public static final int ui_sub_switch_thumb_on = 2131231813;

        public static final int ui_sub_switch_track = 2131231814;

        public static final int ui_sub_switch_track_off = 2131231815;

        public static final int ui_sub_switch_track_on = 2131231816;

        public static final int ui_sub_tile = 2131231817;

        public static final int white_solid_bg = 2131231819;

        public static final int white_solid_bg1 = 2131231820;

        private drawable() {
        }
    }

    public static final class id {

        /**
         * AppBar布局
         */
        public static final int abl = 2131296305;

        public static final int addBook = 2131296367;

        public static final int advice_unread_count = 2131296369;

        /**
         * 同意
         */
        public static final int agree = 2131296370;

        public static final int back_ic = 2131296414;

        public static final int bell_dot = 2131296420;

        public static final int book = 2131296425;

        public static final int book_authors = 2131296426;

        /**
         * 封面
         */
        public static final int book_cover = 2131296427;

        /**
         * 封面的容器
         */
        public static final int book_cover_container = 2131296428;

        public static final int book_item_download_hint = 2131296429;

        public static final int book_item_img = 2131296430;

        public static final int book_item_progress = 2131296431;

        public static final int book_item_title = 2131296432;

        /**
         * 阅读进度
         */
        public static final int book_progress = 2131296433;

        public static final int book_title = 2131296434;

        public static final int bookshelf_empty = 2131296435;

        /**
         * 书籍的RecyclerView
         */
        public static final int bookshelf_rv = 2131296436;

        public static final int bottom = 2131296437;

        /**
         * 底部导航栏
         */
        public static final int bottomNavigationView = 2131296440;

        public static final int box_advice = 2131296450;

        public static final int box_guide = 2131296457;

        public static final int box_history = 2131296458;

        public static final int box_message = 2131296461;

        public static final int box_reader_note = 2131296463;

        public static final int box_settings = 2131296465;

        /**
         * 取消按钮
         */
        public static final int bt_cf_cancel = 2131296466;

        public static final int bt_cf_confirm = 2131296467;

        public static final int bt_clean_cancel = 2131296468;

        public static final int bt_clean_confirm = 2131296469;

        /**
         * 关闭按钮
         */
        public static final int bt_code_close = 2131296470;

        public static final int bt_copy = 2131296471;

        /**
         * 删除按钮
         */
        public static final int bt_delete = 2131296472;

        /**
         * 取消按钮
         */
        public static final int bt_dlg_cancel = 2131296473;

        /**
         * 查看
         */
        public static final int bt_look = 2131296474;

        public static final int bt_multi_book = 2131296475;

        public static final int bt_multi_copy = 2131296476;

        public static final int bt_multi_delete = 2131296477;

        public static final int bt_multi_move = 2131296478;

        public static final int bt_multi_rename = 2131296479;

        public static final int bt_multi_share = 2131296480;

        public static final int bt_new = 2131296481;

        public static final int bt_null_new = 2131296482;

        /**
         * 上传文件
         */
        public static final int bt_null_upload = 2131296483;

        /**
         * 打开
         */
        public static final int bt_open = 2131296484;

        public static final int bt_sort_asc = 2131296485;

        public static final int bt_sort_desc = 2131296486;

        /**
         * 排序完成。
         */
        public static final int bt_sort_done = 2131296487;

        /**
         * 按文件名排序
         */
        public static final int bt_sort_name = 2131296488;

        /**
         * 按大小排序
         */
        public static final int bt_sort_size = 2131296489;

        /**
         * 按时间排序
         */
        public static final int bt_sort_time = 2131296490;

        /**
         * 按类型排序
         */
        public static final int bt_sort_type = 2131296491;

        public static final int btnSmsCode = 2131296493;

        public static final int btn_Sure = 2131296495;

        public static final int btn_cancel = 2131296496;

        public static final int btn_code_login = 2131296497;

        public static final int btn_comment = 2131296498;

        public static final int btn_confirm = 2131296499;

        public static final int btn_copy = 2131296500;

        public static final int btn_delete = 2131296501;

        public static final int btn_get_code = 2131296502;

        public static final int btn_login = 2131296503;

        public static final int btn_ok = 2131296504;

        public static final int btn_oneclick = 2131296505;

        public static final int btn_oneclick_login = 2131296506;

        public static final int btn_register = 2131296507;

        public static final int btn_save = 2131296508;

        public static final int btn_send = 2131296512;

        public static final int btn_shelf_import = 2131296513;

        public static final int btn_shelf_online = 2131296514;

        public static final int btn_style_done = 2131296515;

        public static final int btn_submit = 2131296516;

        public static final int btn_write_note = 2131296517;

        /**
         * 取消
         */
        public static final int cancel = 2131296525;

        public static final int cancel_tv = 2131296528;

        public static final int cate_flex = 2131296530;

        public static final int cb = 2131296531;

        public static final int cb_register = 2131296532;

        public static final int checkbox = 2131296543;

        public static final int chip_style_0 = 2131296545;

        public static final int chip_style_1 = 2131296546;

        public static final int chip_style_2 = 2131296547;

        public static final int ck_save_file = 2131296550;

        public static final int cl_bottom = 2131296551;

        public static final int cl_empty = 2131296552;

        /**
         * 颜色
         */
        public static final int color = 2131296559;

        public static final int commentRecyclerView = 2131296562;

        public static final int container = 2131296566;

        /**
         * 复制
         */
        public static final int copy = 2131296573;

        public static final int cover_stage = 2131296576;

        public static final int create_file = 2131296578;

        /**
         * 删除
         */
        public static final int delete = 2131296591;

        /**
         * 不同意
         */
        public static final int disagree = 2131296606;

        public static final int disk_head = 2131296608;

        public static final int divider = 2131296609;

        public static final int editText = 2131296627;

        public static final int editText1 = 2131296628;

        public static final int editText2 = 2131296629;

        public static final int editText3 = 2131296630;

        public static final int emptyView = 2131296635;

        /**
         * 错误信息
         */
        public static final int error_message = 2131296644;

        public static final int et = 2131296647;

        public static final int etComment = 2131296648;

        public static final int etContent = 2131296649;

        /**
         * 标题
         */
        public static final int etTitle = 2131296650;

        public static final int et_clear = 2131296651;

        /**
         * 验证码
         */
        public static final int et_code = 2131296652;

        public static final int et_confirm_input = 2131296653;

        /**
         * 联系人信息
         */
        public static final int et_contact = 2131296654;

        public static final int et_content = 2131296655;

        /**
         * 云盘名称
         */
        public static final int et_diskname = 2131296656;

        /**
         * 输入框
         */
        public static final int et_input = 2131296657;

        /**
         * 消息
         */
        public static final int et_message = 2131296658;

        public static final int et_new_mobile = 2131296659;

        public static final int et_note = 2131296660;

        /**
         * 密码
         */
        public static final int et_password = 2131296661;

        public static final int et_pwd_phone = 2131296662;

        /**
         * 搜索输入
         */
        public static final int et_search = 2131296663;

        /**
         * 短信验证码
         */
        public static final int et_sms_code = 2131296664;

        /**
         * 文字输入框
         */
        public static final int et_text = 2131296665;

        public static final int expand = 2131296688;

        public static final int filter_all = 2131296699;

        public static final int filter_audio = 2131296700;

        public static final int filter_local = 2131296701;

        public static final int filter_online = 2131296702;

        public static final int find_accent_bar = 2131296703;

        public static final int find_box_disk = 2131296704;

        public static final int find_box_web = 2131296705;

        public static final int find_chevron_disk = 2131296706;

        public static final int find_chevron_web = 2131296707;

        public static final int find_footer_icon = 2131296708;

        public static final int find_header = 2131296709;

        public static final int find_root = 2131296710;

        public static final int fl = 2131296720;

        public static final int flUser = 2131296721;

        public static final int fl_bell = 2131296722;

        public static final int fl_ci_icon = 2131296723;

        public static final int fl_row_icon = 2131296724;

        public static final int fl_seal = 2131296725;

        public static final int fl_tile_files = 2131296726;

        public static final int fl_tile_groups = 2131296727;

        public static final int fl_tile_size = 2131296728;

        public static final int fonts_frame = 2131296734;

        public static final int fonts_list = 2131296735;

        public static final int fonts_text = 2131296736;

        public static final int fontsize_minus = 2131296737;

        public static final int fontsize_plus = 2131296738;

        public static final int fontsize_seek = 2131296739;

        public static final int fontsize_text = 2131296740;

        public static final int formContainer = 2131296742;

        public static final int gou = 2131296752;

        public static final int grid = 2131296755;

        public static final int guide = 2131296759;

        public static final int head = 2131296760;

        public static final int history_section = 2131296777;

        public static final int home_option_grid = 2131296780;

        public static final int home_option_list = 2131296781;

        public static final int home_option_ratio_1_1 = 2131296782;

        public static final int home_option_ratio_3_4 = 2131296783;

        public static final int home_root = 2131296784;

        public static final int hsv_category = 2131296789;

        public static final int image = 2131296797;

        public static final int image_last = 2131296799;

        public static final int image_next = 2131296800;

        public static final int image_start = 2131296801;

        public static final int imgHot = 2131296803;

        public static final int imgRecyclerView = 2131296804;

        public static final int input_bar = 2131296815;

        /**
         * 关注
         */
        public static final int item_btn_follow = 2131296820;

        public static final int item_check_file = 2131296821;

        public static final int item_filter_name = 2131296822;

        public static final int item_filter_time = 2131296823;

        public static final int item_filter_type = 2131296824;

        public static final int item_img_avatar = 2131296825;

        public static final int item_img_folder = 2131296826;

        public static final int item_layout_file = 2131296827;

        public static final int item_layout_folder = 2131296828;

        public static final int item_line = 2131296829;

        public static final int item_text_1 = 2131296830;

        public static final int item_text_2 = 2131296831;

        public static final int item_text_bookstate = 2131296832;

        public static final int item_text_datetime = 2131296833;

        public static final int item_text_filesize = 2131296834;

        public static final int item_text_filetype = 2131296835;

        public static final int item_text_folder_filenum = 2131296836;

        public static final int item_text_info = 2131296837;

        public static final int item_text_title = 2131296838;

        public static final int item_text_title_file = 2131296839;

        public static final int item_text_title_folder = 2131296840;

        public static final int iv = 2131296842;

        public static final int iv1 = 2131296843;

        public static final int iv2 = 2131296844;

        public static final int iv4 = 2131296845;

        public static final int iv6 = 2131296846;

        public static final int ivAdd = 2131296847;

        public static final int ivArrow = 2131296848;

        /**
         * 头像
         */
        public static final int ivAvator = 2131296849;

        public static final int ivBack = 2131296850;

        public static final int ivBg = 2131296851;

        /**
         * 关闭
         */
        public static final int ivClose = 2131296852;

        public static final int ivCommentPic = 2131296853;

        public static final int ivDoNote = 2131296854;

        public static final int ivFrom = 2131296855;

        public static final int ivMore = 2131296856;

        public static final int ivMyNote = 2131296857;

        public static final int ivNoteAvator = 2131296858;

        public static final int ivPic = 2131296859;

        public static final int ivRight = 2131296860;

        public static final int ivTop = 2131296861;

        public static final int ivUser = 2131296862;

        public static final int iv_about = 2131296863;

        public static final int iv_act_book = 2131296864;

        public static final int iv_act_copy = 2131296865;

        public static final int iv_act_delete = 2131296866;

        public static final int iv_act_move = 2131296867;

        public static final int iv_act_rename = 2131296868;

        public static final int iv_act_share = 2131296869;

        public static final int iv_action = 2131296870;

        public static final int iv_add = 2131296871;

        public static final int iv_advice = 2131296872;

        public static final int iv_ait = 2131296873;

        public static final int iv_audio_badge = 2131296874;

        public static final int iv_avatar = 2131296875;

        public static final int iv_back = 2131296876;

        /**
         * 铃铛通知图标。
         */
        public static final int iv_bell = 2131296877;

        /**
         * 书籍封面。
         */
        public static final int iv_book_cover = 2131296878;

        public static final int iv_bookshelf_action = 2131296879;

        public static final int iv_browse_history = 2131296880;

        public static final int iv_ci_icon = 2131296881;

        public static final int iv_clean = 2131296882;

        public static final int iv_close = 2131296883;

        public static final int iv_cover = 2131296884;

        public static final int iv_cover_container = 2131296885;

        public static final int iv_emoj = 2131296886;

        public static final int iv_extract_top = 2131296887;

        public static final int iv_eye = 2131296888;

        public static final int iv_file = 2131296889;

        public static final int iv_file_bg = 2131296890;

        public static final int iv_file_icon = 2131296891;

        public static final int iv_img = 2131296893;

        public static final int iv_like = 2131296900;

        public static final int iv_menu = 2131296901;

        public static final int iv_message = 2131296902;

        public static final int iv_more = 2131296903;

        public static final int iv_note_thumbnail = 2131296904;

        public static final int iv_photo = 2131296905;

        public static final int iv_play = 2131296906;

        public static final int iv_reader_note = 2131296907;

        /**
         * 行右侧箭头。
         */
        public static final int iv_row_chevron = 2131296908;

        /**
         * 行通用图标。
         */
        public static final int iv_row_icon = 2131296909;

        public static final int iv_search = 2131296910;

        public static final int iv_search_clear = 2131296911;

        public static final int iv_search_icon = 2131296912;

        public static final int iv_security = 2131296914;

        public static final int iv_security_arrow = 2131296915;

        public static final int iv_select = 2131296916;

        public static final int iv_sort = 2131296918;

        public static final int iv_style_switch = 2131296919;

        public static final int iv_sync = 2131296920;

        public static final int iv_sync_cloud = 2131296921;

        public static final int iv_sync_lock = 2131296922;

        public static final int iv_sync_now = 2131296923;

        public static final int iv_theme = 2131296924;

        public static final int iv_theme_arrow = 2131296925;

        public static final int iv_type = 2131296926;

        public static final int iv_web = 2131296927;

        public static final int layout_add = 2131296933;

        public static final int layout_code_body = 2131296934;

        public static final int layout_copyright_notice = 2131296935;

        public static final int layout_head = 2131296936;

        public static final int layout_hot = 2131296937;

        public static final int layout_pwd_body = 2131296938;

        public static final int layout_read = 2131296939;

        public static final int layout_sms = 2131296940;

        public static final int layout_source_header = 2131296941;

        public static final int library_footer = 2131296945;

        public static final int linear_menu = 2131296950;

        public static final int ll = 2131296960;

        public static final int llAttention = 2131296961;

        public static final int llDoNote = 2131296962;

        public static final int llDot = 2131296963;

        public static final int llFans = 2131296964;

        public static final int llMyNote = 2131296965;

        public static final int llPlayContainer = 2131296966;

        public static final int llPraise = 2131296967;

        public static final int ll_book = 2131296968;

        public static final int ll_category = 2131296969;

        public static final int ll_cf_danger = 2131296970;

        public static final int ll_cf_list = 2131296971;

        /**
         * 聊天布局
         */
        public static final int ll_chat_container = 2131296972;

        /**
         * 颜色选择布局
         */
        public static final int ll_colors = 2131296973;

        public static final int ll_comment = 2131296974;

        public static final int ll_copy = 2131296975;

        public static final int ll_delete = 2131296976;

        public static final int ll_edit = 2131296978;

        public static final int ll_empty = 2131296979;

        public static final int ll_extract_top = 2131296980;

        public static final int ll_fd = 2131296981;

        public static final int ll_file_info = 2131296982;

        public static final int ll_frameLayout = 2131296984;

        public static final int ll_group_read = 2131296985;

        public static final int ll_group_support = 2131296986;

        public static final int ll_head_multi = 2131296987;

        public static final int ll_head_normal = 2131296988;

        public static final int ll_item = 2131296989;

        public static final int ll_like = 2131296990;

        public static final int ll_login = 2131296991;

        public static final int ll_look_all = 2131296992;

        public static final int ll_mode = 2131296993;

        public static final int ll_move = 2131296994;

        public static final int ll_multi_bar = 2131296995;

        public static final int ll_my = 2131296996;

        public static final int ll_my_left = 2131296997;

        public static final int ll_my_right = 2131296998;

        public static final int ll_no_follow = 2131296999;

        public static final int ll_nologin = 2131297000;

        public static final int ll_null_actions = 2131297001;

        public static final int ll_open = 2131297002;

        public static final int ll_quoted = 2131297003;

        public static final int ll_reload = 2131297004;

        public static final int ll_remove = 2131297005;

        public static final int ll_rename = 2131297006;

        public static final int ll_row = 2131297007;

        public static final int ll_search = 2131297008;

        public static final int ll_search_box = 2131297009;

        public static final int ll_select = 2131297010;

        public static final int ll_share = 2131297011;

        public static final int ll_sheet_head = 2131297012;

        public static final int ll_sheet_rows = 2131297013;

        public static final int ll_sort_fields = 2131297014;

        public static final int ll_sort_orders = 2131297015;

        public static final int ll_stats = 2131297016;

        public static final int ll_storage = 2131297017;

        public static final int ll_update_progress = 2131297018;

        /**
         * Loading 遮罩层
         */
        public static final int loading_overlay = 2131297024;

        public static final int loading_progress = 2131297025;

        public static final int mTaskScoreBar = 2131297029;

        public static final int main_content = 2131297030;

        public static final int menu_book = 2131297058;

        public static final int menu_color_profile = 2131297059;

        public static final int menu_color_profile_dark = 2131297060;

        public static final int menu_color_profile_dark_with_bg = 2131297061;

        public static final int menu_color_profile_light = 2131297062;

        public static final int menu_color_profile_pink = 2131297063;

        public static final int menu_find = 2131297064;

        public static final int menu_my = 2131297065;

        public static final int menu_note = 2131297066;

        public static final int menu_search = 2131297067;

        public static final int menu_table_of_contents = 2131297068;

        public static final int menu_tts = 2131297069;

        public static final int menu_zoom_in = 2131297070;

        public static final int menu_zoom_out = 2131297071;

        public static final int mobile_navigation = 2131297077;

        public static final int move = 2131297086;

        public static final int my_relative = 2131297156;

        public static final int name = 2131297157;

        public static final int name_et = 2131297158;

        public static final int nav_divider = 2131297160;

        public static final int nav_host_fragment_activity_main = 2131297161;

        public static final int nav_view = 2131297162;

        public static final int navigation_dashboard = 2131297171;

        public static final int navigation_home = 2131297173;

        public static final int navigation_me = 2131297174;

        public static final int navigation_notifications = 2131297176;

        public static final int navigation_panel = 2131297177;

        public static final int note_root = 2131297191;

        public static final int option_grid = 2131297220;

        public static final int option_list = 2131297221;

        public static final int option_ratio_1_1 = 2131297222;

        public static final int option_ratio_3_4 = 2131297223;

        public static final int panel_brightness = 2131297237;

        public static final int panel_font = 2131297238;

        public static final int pb_update = 2131297247;

        public static final int picViewPager = 2131297254;

        public static final int popup_import_icon = 2131297276;

        public static final int popup_import_row = 2131297277;

        public static final int popup_import_subtitle = 2131297278;

        public static final int popup_import_title = 2131297279;

        public static final int progressBar = 2131297287;

        public static final int progress_bar = 2131297288;

        public static final int progress_circle = 2131297289;

        public static final int progress_text = 2131297292;

        public static final int pulltorefresh = 2131297293;

        public static final int rb_bug = 2131297297;

        public static final int rb_other = 2131297298;

        public static final int rb_suggest = 2131297299;

        public static final int read_bg_selected_ring = 2131297300;

        public static final int read_bg_view = 2131297301;

        public static final int read_setting_btn_default = 2131297307;

        public static final int read_setting_card_column = 2131297308;

        public static final int read_setting_cb_brightness_auto = 2131297309;

        public static final int read_setting_cb_font_default = 2131297310;

        public static final int read_setting_cb_volume_page = 2131297311;

        public static final int read_setting_fill_font = 2131297312;

        public static final int read_setting_fill_line = 2131297313;

        public static final int read_setting_fill_margin = 2131297314;

        public static final int read_setting_iv_brightness_minus = 2131297315;

        public static final int read_setting_iv_brightness_plus = 2131297316;

        public static final int read_setting_label_brightness = 2131297317;

        public static final int read_setting_label_column = 2131297318;

        public static final int read_setting_label_font = 2131297319;

        public static final int read_setting_label_line = 2131297320;

        public static final int read_setting_label_margin = 2131297321;

        public static final int read_setting_label_page = 2131297322;

        public static final int read_setting_label_volume = 2131297323;

        public static final int read_setting_more_content = 2131297324;

        public static final int read_setting_rv_bg = 2131297325;

        public static final int read_setting_sb_brightness = 2131297326;

        public static final int read_setting_sb_font = 2131297327;

        public static final int read_setting_sb_line_space = 2131297328;

        public static final int read_setting_sb_margin = 2131297329;

        public static final int read_setting_title = 2131297330;

        public static final int read_setting_tv_bg_header = 2131297331;

        public static final int read_setting_tv_brightness_value = 2131297332;

        public static final int read_setting_tv_column_hint = 2131297333;

        public static final int read_setting_tv_column_value = 2131297334;

        public static final int read_setting_tv_font = 2131297335;

        public static final int read_setting_tv_font_minus = 2131297336;

        public static final int read_setting_tv_font_plus = 2131297337;

        public static final int read_setting_tv_font_value = 2131297338;

        public static final int read_setting_tv_line_minus = 2131297339;

        public static final int read_setting_tv_line_plus = 2131297340;

        public static final int read_setting_tv_line_value = 2131297341;

        public static final int read_setting_tv_margin_minus = 2131297342;

        public static final int read_setting_tv_margin_plus = 2131297343;

        public static final int read_setting_tv_margin_value = 2131297344;

        public static final int read_setting_tv_more_header = 2131297345;

        public static final int read_setting_tv_page_mode_value = 2131297346;

        public static final int read_setting_wallpaper_container = 2131297347;

        public static final int recommend_section = 2131297362;

        public static final int recyclerView = 2131297365;

        public static final int recycler_view = 2131297366;

        public static final int remote_loading_mask = 2131297369;

        public static final int rename = 2131297370;

        public static final int rg_type = 2131297374;

        public static final int rl = 2131297381;

        public static final int rlAccount = 2131297382;

        public static final int rlBirthday = 2131297383;

        public static final int rlCate = 2131297384;

        public static final int rlFile = 2131297385;

        public static final int rlIntro = 2131297386;

        public static final int rlJob = 2131297387;

        public static final int rlNick = 2131297388;

        public static final int rlPic = 2131297389;

        public static final int rlPlace = 2131297390;

        public static final int rlSchool = 2131297391;

        public static final int rlSex = 2131297392;

        public static final int rl_about = 2131297393;

        public static final int rl_add = 2131297394;

        public static final int rl_advice = 2131297395;

        public static final int rl_bind_mobile = 2131297396;

        public static final int rl_browse_history = 2131297397;

        public static final int rl_byDisk = 2131297398;

        public static final int rl_change_mobile = 2131297399;

        public static final int rl_delete_account = 2131297400;

        public static final int rl_feedback = 2131297401;

        public static final int rl_help = 2131297402;

        public static final int rl_list = 2131297403;

        public static final int rl_message = 2131297404;

        public static final int rl_null = 2131297405;

        public static final int rl_private = 2131297406;

        public static final int rl_reader_note = 2131297407;

        public static final int rl_security = 2131297408;

        public static final int rl_seeting = 2131297409;

        public static final int rl_service = 2131297410;

        public static final int rl_set_password = 2131297411;

        public static final int rl_state = 2131297412;

        public static final int rl_sync = 2131297413;

        public static final int rl_sync_now = 2131297414;

        public static final int rl_theme = 2131297415;

        public static final int rl_title = 2131297416;

        public static final int rl_tuichu = 2131297417;

        public static final int rl_update = 2131297418;

        public static final int rl_verify_mobile = 2131297419;

        public static final int rl_webcollect = 2131297420;

        public static final int rootView = 2131297469;

        public static final int rv = 2131297474;

        public static final int rv_faq = 2131297475;

        public static final int rv_file = 2131297476;

        public static final int rv_history = 2131297477;

        public static final int rv_list = 2131297478;

        public static final int rv_list_recommend = 2131297479;

        public static final int rv_message = 2131297480;

        public static final int rv_note_books = 2131297481;

        public static final int rv_notes = 2131297482;

        public static final int rv_recommend = 2131297483;

        public static final int rv_share_files = 2131297484;

        public static final int save_tv = 2131297488;

        public static final int scrollView = 2131297495;

        public static final int scroll_view = 2131297496;

        public static final int search_bar = 2131297499;

        public static final int search_footer_buttons = 2131297510;

        public static final int search_footer_next = 2131297511;

        public static final int search_footer_progress = 2131297512;

        public static final int search_footer_stop = 2131297513;

        public static final int search_view = 2131297522;

        public static final int select = 2131297527;

        public static final int selection_bar = 2131297531;

        public static final int selection_cancel = 2131297532;

        public static final int selection_count = 2131297533;

        public static final int selection_delete = 2131297534;

        public static final int selection_panel_button_copy = 2131297992;

        public static final int selection_panel_button_notebook = 2131297993;

        public static final int selection_panel_button_share = 2131297994;

        public static final int selection_panel_button_web_search = 2131297995;

        public static final int selection_panel_button_write_note = 2131297996;

        public static final int selection_sync = 2131297542;

        public static final int selection_upload = 2131297544;

        public static final int share_time = 2131297545;

        public static final int sheet_cate_name = 2131297548;

        public static final int sheet_done = 2131297549;

        public static final int shelf_empty_actions = 2131297550;

        public static final int shelf_empty_box = 2131297551;

        public static final int shelf_empty_title = 2131297552;

        public static final int shelf_filter_bar = 2131297553;

        public static final int shelf_progress = 2131297554;

        public static final int skeleton_shimmer = 2131297561;

        public static final int sort_et = 2131297569;

        public static final int spl1 = 2131297580;

        public static final int spl_slogan = 2131297581;

        public static final int status_bar_spacer = 2131297601;

        public static final int style_panel = 2131297608;

        public static final int subTabLayout = 2131297609;

        public static final int swatch_1 = 2131297614;

        public static final int swatch_2 = 2131297615;

        public static final int swatch_3 = 2131297616;

        public static final int swatch_4 = 2131297617;

        public static final int swatch_5 = 2131297618;

        public static final int swipeRefreshLayout = 2131297620;

        public static final int swipe_refresh = 2131297621;

        public static final int switch_sync = 2131297623;

        public static final int sync_progress = 2131297624;

        public static final int tabLayout = 2131297625;

        public static final int tabLayout2 = 2131297626;

        public static final int tab_audio = 2131297628;

        public static final int tab_bar_area = 2131297629;

        public static final int tab_book = 2131297630;

        public static final int tab_home = 2131297631;

        public static final int tab_text_lnote = 2131297632;

        public static final int tab_text_note = 2131297633;

        public static final int tab_video = 2131297634;

        public static final int tag_text = 2131297644;

        public static final int text = 2131297650;

        public static final int textView = 2131297657;

        public static final int text_dashboard = 2131297659;

        public static final int text_hot = 2131297660;

        public static final int text_info = 2131297661;

        public static final int text_notifications = 2131297665;

        public static final int text_state = 2131297666;

        public static final int text_widget = 2131297667;

        public static final int title = 2131297678;

        public static final int title_accent_bar = 2131297680;

        public static final int toc_close = 2131297682;

        public static final int toc_handle = 2131297683;

        public static final int toc_header = 2131297684;

        public static final int toc_item_icon = 2131297685;

        public static final int toc_item_pageno = 2131297686;

        public static final int toc_item_text = 2131297687;

        public static final int toc_root = 2131297688;

        public static final int toc_title = 2131297689;

        public static final int toolbar = 2131297691;

        public static final int tts_close = 2131297716;

        public static final int tts_left = 2131297717;

        public static final int tts_play = 2131297718;

        public static final int tts_right = 2131297719;

        public static final int tv1 = 2131297720;

        public static final int tvAccount = 2131297721;

        public static final int tvAddress = 2131297722;

        public static final int tvAge = 2131297723;

        public static final int tvAttention = 2131297724;

        public static final int tvAttentionInfo = 2131297725;

        public static final int tvAuthor = 2131297726;

        public static final int tvBirthday = 2131297727;

        public static final int tvCancel = 2131297728;

        public static final int tvCate = 2131297729;

        public static final int tvCollect = 2131297730;

        public static final int tvCollectNum = 2131297731;

        public static final int tvComment = 2131297732;

        public static final int tvCommentContent = 2131297733;

        public static final int tvCommentDate = 2131297734;

        public static final int tvCommentNum = 2131297735;

        public static final int tvCommentUser = 2131297736;

        public static final int tvCurrent = 2131297737;

        public static final int tvDelete = 2131297738;

        public static final int tvDoNote = 2131297739;

        public static final int tvDoc = 2131297740;

        public static final int tvEdit = 2131297741;

        public static final int tvEditInfo = 2131297742;

        public static final int tvFans = 2131297743;

        public static final int tvFile = 2131297744;

        public static final int tvFollow = 2131297745;

        public static final int tvFriendships = 2131297746;

        public static final int tvFromAuthor = 2131297747;

        public static final int tvFromComment = 2131297748;

        public static final int tvFromContent = 2131297749;

        public static final int tvFromDate = 2131297750;

        public static final int tvFromReply = 2131297751;

        public static final int tvFromUser = 2131297752;

        public static final int tvIntro = 2131297753;

        public static final int tvIntroTitle = 2131297754;

        public static final int tvJob = 2131297755;

        public static final int tvLike = 2131297756;

        public static final int tvLookAll = 2131297757;

        public static final int tvMyNote = 2131297758;

        public static final int tvName = 2131297759;

        public static final int tvNick = 2131297760;

        public static final int tvNote = 2131297761;

        public static final int tvNoteContent = 2131297762;

        public static final int tvNoteTitle = 2131297763;

        public static final int tvPlace = 2131297764;

        public static final int tvPraise = 2131297765;

        public static final int tvPublish = 2131297766;

        public static final int tvReply = 2131297767;

        public static final int tvSchool = 2131297768;

        public static final int tvSex = 2131297769;

        public static final int tvTint = 2131297770;

        public static final int tvTitle = 2131297771;

        public static final int tvTotal = 2131297772;

        public static final int tvUser = 2131297773;

        public static final int tvUserName = 2131297774;

        public static final int tvViewMoreReplies = 2131297775;

        public static final int tv_accent_note = 2131297776;

        public static final int tv_act_book = 2131297777;

        public static final int tv_act_copy = 2131297778;

        public static final int tv_act_delete = 2131297779;

        public static final int tv_act_move = 2131297780;

        public static final int tv_act_rename = 2131297781;

        public static final int tv_act_share = 2131297782;

        public static final int tv_action = 2131297783;

        public static final int tv_add = 2131297784;

        public static final int tv_agreement = 2131297785;

        /**
         * 全部
         */
        public static final int tv_all = 2131297786;

        public static final int tv_all_select = 2131297787;

        public static final int tv_author = 2131297788;

        public static final int tv_book = 2131297789;

        public static final int tv_book_count = 2131297790;

        public static final int tv_book_title = 2131297791;

        public static final int tv_bookmark = 2131297792;

        public static final int tv_bookshelf_action = 2131297793;

        public static final int tv_browse = 2131297794;

        public static final int tv_cancel = 2131297795;

        public static final int tv_cf_danger = 2131297796;

        public static final int tv_cf_msg = 2131297797;

        public static final int tv_cf_title = 2131297798;

        public static final int tv_chapter = 2131297799;

        public static final int tv_check = 2131297801;

        public static final int tv_chip_1 = 2131297802;

        public static final int tv_chip_2 = 2131297803;

        public static final int tv_chip_3 = 2131297804;

        public static final int tv_chip_4 = 2131297805;

        public static final int tv_chip_5 = 2131297806;

        public static final int tv_ci_desc = 2131297807;

        public static final int tv_ci_name = 2131297808;

        public static final int tv_clean_files = 2131297809;

        public static final int tv_clean_groups = 2131297810;

        public static final int tv_clean_msg = 2131297811;

        public static final int tv_clean_note = 2131297812;

        public static final int tv_clean_size = 2131297813;

        public static final int tv_clear_history = 2131297814;

        public static final int tv_code = 2131297815;

        public static final int tv_code_tip = 2131297816;

        public static final int tv_codelogin = 2131297817;

        public static final int tv_collect = 2131297818;

        public static final int tv_content = 2131297820;

        public static final int tv_count = 2131297821;

        public static final int tv_createtime = 2131297822;

        public static final int tv_dialog_msg = 2131297823;

        public static final int tv_dialog_sub = 2131297824;

        public static final int tv_dialog_title = 2131297825;

        public static final int tv_dialog_typed = 2131297826;

        public static final int tv_disk_path = 2131297827;

        public static final int tv_dlg_counter = 2131297828;

        public static final int tv_dlg_hint = 2131297829;

        public static final int tv_dlg_sub = 2131297830;

        public static final int tv_dlg_title = 2131297831;

        public static final int tv_empty = 2131297832;

        public static final int tv_expand = 2131297833;

        public static final int tv_expire = 2131297834;

        public static final int tv_export = 2131297835;

        public static final int tv_extract_top = 2131297836;

        public static final int tv_file_name = 2131297837;

        public static final int tv_file_size = 2131297838;

        public static final int tv_file_tag = 2131297839;

        public static final int tv_filename = 2131297840;

        public static final int tv_find_title = 2131297841;

        public static final int tv_find_usage = 2131297842;

        public static final int tv_follow = 2131297843;

        public static final int tv_forgetpassword = 2131297844;

        public static final int tv_hero_sub = 2131297845;

        public static final int tv_history_title = 2131297846;

        public static final int tv_import = 2131297847;

        public static final int tv_input = 2131297848;

        public static final int tv_intro = 2131297849;

        public static final int tv_like_count = 2131297850;

        public static final int tv_likes = 2131297851;

        public static final int tv_link = 2131297852;

        public static final int tv_meta = 2131297853;

        public static final int tv_mobile = 2131297854;

        public static final int tv_msg_count = 2131297855;

        public static final int tv_multi_all = 2131297856;

        public static final int tv_multi_cancel = 2131297857;

        public static final int tv_multi_num = 2131297858;

        public static final int tv_multi_title = 2131297859;

        public static final int tv_multi_total = 2131297860;

        public static final int tv_my_feedback = 2131297861;

        public static final int tv_my_title = 2131297862;

        public static final int tv_name = 2131297863;

        public static final int tv_nickname = 2131297864;

        public static final int tv_no_follow_login = 2131297865;

        public static final int tv_no_follow_title = 2131297866;

        public static final int tv_null_desc = 2131297867;

        public static final int tv_null_title = 2131297868;

        public static final int tv_num = 2131297869;

        public static final int tv_original = 2131297870;

        public static final int tv_panel_content = 2131297872;

        public static final int tv_passwordlogin = 2131297873;

        /**
         * 隐私政策
         */
        public static final int tv_privacy = 2131297874;

        public static final int tv_quoted_content = 2131297876;

        public static final int tv_read = 2131297877;

        public static final int tv_recommend_title = 2131297878;

        public static final int tv_refresh_recommend = 2131297879;

        public static final int tv_register = 2131297880;

        public static final int tv_register_privacy = 2131297881;

        public static final int tv_register_service = 2131297882;

        public static final int tv_reply = 2131297883;

        public static final int tv_row_desc = 2131297884;

        public static final int tv_row_title = 2131297885;

        public static final int tv_save = 2131297886;

        public static final int tv_seal = 2131297887;

        public static final int tv_search = 2131297888;

        public static final int tv_select = 2131297889;

        public static final int tv_select_all = 2131297890;

        public static final int tv_send = 2131297891;

        public static final int tv_service = 2131297892;

        public static final int tv_sharetitle = 2131297893;

        public static final int tv_sheet_cancel = 2131297894;

        public static final int tv_sheet_sub = 2131297895;

        public static final int tv_sheet_title = 2131297896;

        public static final int tv_sheet_url = 2131297897;

        public static final int tv_shelf_count = 2131297898;

        public static final int tv_sort_hint = 2131297899;

        public static final int tv_stat_collect = 2131297900;

        public static final int tv_stat_fans = 2131297901;

        public static final int tv_stat_note = 2131297902;

        public static final int tv_status = 2131297903;

        public static final int tv_storage_value = 2131297904;

        public static final int tv_style_desc = 2131297905;

        public static final int tv_style_summary = 2131297906;

        public static final int tv_subtitle = 2131297907;

        public static final int tv_summary = 2131297908;

        public static final int tv_sync_tip = 2131297909;

        public static final int tv_tab_all = 2131297910;

        public static final int tv_tab_article = 2131297911;

        public static final int tv_tab_audio = 2131297912;

        public static final int tv_tab_book = 2131297913;

        public static final int tv_tab_bookmarks = 2131297914;

        public static final int tv_tab_code = 2131297915;

        public static final int tv_tab_notes = 2131297916;

        public static final int tv_tab_pwd = 2131297917;

        public static final int tv_tag_author = 2131297918;

        public static final int tv_theme_sub = 2131297920;

        public static final int tv_time = 2131297921;

        public static final int tv_title = 2131297922;

        public static final int tv_top = 2131297923;

        public static final int tv_type = 2131297924;

        public static final int tv_unread = 2131297925;

        public static final int tv_unread_count = 2131297926;

        public static final int tv_update_cancel = 2131297927;

        public static final int tv_update_content = 2131297928;

        public static final int tv_update_ok = 2131297929;

        public static final int tv_update_progress = 2131297930;

        public static final int tv_update_sub = 2131297931;

        public static final int tv_update_title = 2131297932;

        public static final int tv_update_web = 2131297933;

        public static final int tv_use = 2131297934;

        public static final int tv_version = 2131297935;

        public static final int tv_webname = 2131297936;

        public static final int update = 2131297950;

        /**
         * 上传文件
         */
        public static final int uploadfile = 2131297951;

        public static final int url_et = 2131297952;

        public static final int username = 2131297954;

        public static final int username_title = 2131297955;

        public static final int v_line = 2131297960;

        public static final int v_line2 = 2131297961;

        public static final int viewPager = 2131297966;

        public static final int view_accent = 2131297967;

        public static final int view_divider = 2131297968;

        public static final int view_indicator_code = 2131297969;

        public static final int view_indicator_pwd = 2131297970;

        public static final int view_line_color = 2131297971;

        public static final int view_sheet_gap = 2131297973;

        public static final int view_storage_fill = 2131297974;

        public static final int view_top = 2131297975;

        public static final int viewpager = 2131297982;

        public static final int webview = 2131297987;

        public static final int web_more = 2131298112;

        public static final int play_icon = 2131298113;

        public static final int upload_file = 2131298114;

        public static final int img_back = 2131298115;

        public static final int layout_addtype = 2131298116;

        public static final int img_search = 2131298117;

        public static final int img_filter = 2131298118;

        public static final int empty_view = 2131298119;

        public static final int text_selectnum = 2131298120;

        public static final int text_selectall = 2131298121;

        public static final int text_delete = 2131298122;

        public static final int btn_addbook = 2131298123;

        public static final int layout_search = 2131298124;

        public static final int img_search_back = 2131298125;

        public static final int edit_search = 2131298126;

        public static final int btn_search = 2131298127;

        public static final int btn_search_cancel = 2131298128;

        public static final int widget_container = 2131297990;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_about = 2131492910;

        public static final int activity_book_character_info = 2131492912;

        public static final int activity_browse_history = 2131492913;

        public static final int activity_disk = 2131492914;

        public static final int activity_faq = 2131492915;

        public static final int activity_faq_detail = 2131492916;

        public static final int activity_feedback = 2131492917;

        public static final int activity_feedback_detail = 2131492918;

        public static final int activity_feedback_list = 2131492919;

        public static final int activity_follow_and_fans = 2131492920;

        public static final int activity_forget_password = 2131492921;

        public static final int activity_forget_psd = 2131492922;

        public static final int activity_home = 2131492923;

        public static final int activity_image_preview = 2131492924;

        public static final int activity_lnote_detail = 2131492925;

        public static final int activity_login = 2131492926;

        public static final int activity_loginpassword = 2131492927;

        public static final int activity_logout = 2131492928;

        public static final int activity_message_notification = 2131492931;

        public static final int activity_move = 2131492932;

        public static final int activity_my_note = 2131492933;

        public static final int activity_network_search = 2131492934;

        public static final int activity_note_detail = 2131492935;

        public static final int activity_publish_note = 2131492936;

        public static final int activity_reader = 2131492937;

        public static final int activity_reader_note_detail = 2131492938;

        public static final int activity_reader_note_list = 2131492939;

        public static final int activity_register = 2131492940;

        public static final int activity_search = 2131492941;

        public static final int activity_security_center = 2131492942;

        public static final int activity_seeting = 2131492943;

        public static final int activity_select_cate = 2131492944;

        public static final int activity_sharedetails = 2131492945;

        public static final int activity_splash = 2131492946;

        public static final int activity_theme_settings = 2131492948;

        public static final int activity_update = 2131492949;

        public static final int activity_user_info = 2131492950;

        public static final int activity_web_page = 2131492951;

        public static final int activity_web_view = 2131492952;

        public static final int activity_addfile = 2131493408;

        public static final int app_bar_main = 2131492954;

        public static final int bm_color = 2131492958;

        public static final int bm_item = 2131492959;

        public static final int book_item = 2131492960;

        public static final int book_list_item = 2131492961;

        public static final int bottom_multi_bar = 2131492962;

        public static final int bottom_view = 2131492963;

        public static final int content_main = 2131492966;

        public static final int custom_edit_view = 2131492968;

        public static final int dailog_disk = 2131492969;

        public static final int dialog__select = 2131492985;

        public static final int dialog_addweb = 2131492986;

        public static final int dialog_agreement = 2131492987;

        public static final int dialog_bind_mobile = 2131492988;

        public static final int dialog_code = 2131492989;

        public static final int dialog_deleteuser = 2131492990;

        public static final int dialog_disk_clean = 2131492991;

        public static final int dialog_disk_confirm = 2131492992;

        public static final int dialog_disk_sort = 2131492993;

        public static final int dialog_download_progress = 2131492994;

        public static final int dialog_extract = 2131492995;

        public static final int dialog_highlight_color_picker = 2131492996;

        public static final int dialog_home_sub_cate = 2131492997;

        public static final int dialog_loading = 2131492998;

        public static final int dialog_multi_action = 2131492999;

        public static final int dialog_radio = 2131493000;

        public static final int dialog_read_setting = 2131493001;

        public static final int dialog_reader_note_editor = 2131493002;

        public static final int dialog_reader_note_panel = 2131493003;

        public static final int dialog_select = 2131493004;

        public static final int dialog_sharetips = 2131493005;

        public static final int dialog_style_switch = 2131493006;

        public static final int dialog_sub_confirm = 2131493007;

        public static final int dialog_sub_confirm_input = 2131493008;

        public static final int dialog_sub_input = 2131493009;

        public static final int dialog_update = 2131493010;

        public static final int dialog_web_item_sheet = 2131493011;

        public static final int dialog_webview = 2131493012;

        public static final int disk_confirm_item = 2131493013;

        public static final int disk_head = 2131493014;

        public static final int disk_sheet = 2131493015;

        public static final int disk_sheet_row = 2131493016;

        public static final int divider_view = 2131493017;

        public static final int dlg_addfile_type = 2131493018;

        public static final int dlg_filter_type = 2131493019;

        public static final int file_head = 2131493037;

        public static final int follow_head = 2131493039;

        public static final int font_popup = 2131493040;

        public static final int fragment_book = 2131493041;

        public static final int fragment_book_position = 2131493042;

        public static final int fragment_dashboard = 2131493043;

        public static final int fragment_fands = 2131493044;

        public static final int fragment_find = 2131493045;

        public static final int fragment_follow = 2131493046;

        public static final int fragment_home = 2131493047;

        public static final int fragment_main_literature_find = 2131493048;

        public static final int fragment_main_note = 2131493049;

        public static final int fragment_main_note_find = 2131493050;

        public static final int fragment_me = 2131493051;

        public static final int fragment_my = 2131493053;

        public static final int fragment_note = 2131493054;

        public static final int fragment_note_follow = 2131493055;

        public static final int fragment_notifications = 2131493056;

        public static final int fragment_page = 2131493057;

        public static final int fragment_search = 2131493059;

        public static final int head_layout = 2131493060;

        public static final int image_item_view = 2131493061;

        public static final int item_book_list = 2131493065;

        public static final int item_book_list_mode = 2131493066;

        public static final int item_book_position = 2131493067;

        public static final int item_book_tag = 2131493068;

        public static final int item_browse_history = 2131493069;

        public static final int item_chat_admin = 2131493070;

        public static final int item_chat_user = 2131493071;

        public static final int item_disk = 2131493074;

        public static final int item_faq = 2131493075;

        public static final int item_feedback_list = 2131493076;

        public static final int item_file = 2131493077;

        public static final int item_follow = 2131493078;

        public static final int item_follow_recommend = 2131493079;

        public static final int item_follow_recommend_child = 2131493080;

        public static final int item_message_notification = 2131493081;

        public static final int item_move = 2131493082;

        public static final int item_note_follow = 2131493083;

        public static final int item_read_bg = 2131493084;

        public static final int item_reader_note_detail = 2131493085;

        public static final int item_reader_note_group = 2131493086;

        public static final int item_select = 2131493087;

        public static final int item_share_file = 2131493088;

        public static final int item_sub_comment = 2131493089;

        public static final int item_tag = 2131493090;

        public static final int layout_empty = 2131493107;

        public static final int library_footer = 2131493112;

        public static final int lnote_item_list_view = 2131493115;

        public static final int lnote_item_view = 2131493116;

        public static final int main = 2131493124;

        public static final int note_comment_view = 2131493189;

        public static final int note_image_item_view = 2131493190;

        public static final int note_item_list_view = 2131493191;

        public static final int note_item_view = 2131493192;

        public static final int panel_shelf_style = 2131493208;

        public static final int popup_bookshelf_add = 2131493215;

        public static final int popup_follow = 2131493216;

        public static final int popup_input = 2131493217;

        public static final int popup_look_all = 2131493218;

        public static final int popup_look_all2 = 2131493219;

        public static final int popup_more = 2131493220;

        public static final int popup_sub_comments = 2131493221;

        public static final int recent_item = 2131493239;

        public static final int select_cate_item = 2131493243;

        public static final int toc = 2131493249;

        public static final int toc_item = 2131493250;

        public static final int toc_item2 = 2131493251;

        public static final int tts_popup = 2131493253;

        public static final int web_item = 2131493255;

        private layout() {
        }
    }

    public static final class menu {

        public static final int activity_main_drawer = 2131623936;

        public static final int app = 2131623937;

        public static final int bottom_nav_menu = 2131623938;

        public static final int contact_menu = 2131623939;

        public static final int main = 2131623940;

        public static final int main_bottom_navigation = 2131623941;

        public static final int web_menu = 2131623942;

        private menu() {
        }
    }

    public static final class mipmap {

        public static final int about = 2131689472;

        public static final int add = 2131689473;

        public static final int add_image = 2131689474;

        public static final int advice = 2131689475;

        public static final int arrows = 2131689476;

        public static final int avator_camera = 2131689477;

        public static final int azm = 2131689478;

        public static final int bg666 = 2131689479;

        public static final int bgbgbbg = 2131689480;

        public static final int bgbgbgb = 2131689481;

        public static final int book = 2131689482;

        public static final int chongmingming = 2131689483;

        public static final int clear_note_icon = 2131689484;

        public static final int del_img = 2131689485;

        public static final int disk = 2131689486;

        public static final int edit_icon = 2131689487;

        public static final int ellipsis_icon = 2131689488;

        public static final int epub = 2131689489;

        public static final int find = 2131689490;

        public static final int found = 2131689497;

        public static final int found_blue = 2131689498;

        public static final int fuzhi = 2131689499;

        public static final int gou = 2131689500;

        public static final int ic_clean = 2131689502;

        public static final int ic_down2 = 2131689503;

        public static final int ic_filter = 2131689504;

        public static final int ic_folder = 2131689509;

        public static final int ic_hot = 2131689510;

        public static final int ic_launcher = 2131689511;

        public static final int ic_launcher_round = 2131689512;

        public static final int ic_search = 2131689514;

        public static final int ic_zan = 2131689516;

        public static final int icon_ait = 2131689520;

        public static final int icon_black_more = 2131689521;

        public static final int icon_close = 2131689522;

        public static final int icon_close_popup = 2131689523;

        public static final int icon_comment_empty = 2131689524;

        public static final int icon_emonj = 2131689525;

        public static final int info_bg = 2131689531;

        public static final int iv_photo = 2131689532;

        public static final int ivback = 2131689533;

        public static final int ivvvv1 = 2131689534;

        public static final int jia = 2131689535;

        public static final int logo = 2131689536;

        public static final int me = 2131689537;

        public static final int me_blue = 2131689538;

        public static final int mobi = 2131689539;

        public static final int my = 2131689541;

        public static final int my1 = 2131689542;

        public static final int my_bg = 2131689543;

        public static final int my_note_icon = 2131689544;

        public static final int my_photo = 2131689545;

        public static final int no_select = 2131689546;

        public static final int note = 2131689547;

        public static final int note_avator_icon = 2131689548;

        public static final int note_blue = 2131689549;

        public static final int note_chat = 2131689550;

        public static final int note_collect = 2131689551;

        public static final int note_collected = 2131689552;

        public static final int note_default_bg = 2131689553;

        public static final int note_star = 2131689554;

        public static final int note_star_selected = 2131689555;

        public static final int note_top_bg = 2131689556;

        public static final int null_pic = 2131689557;

        public static final int pdf = 2131689558;

        public static final int question_icon = 2131689559;

        public static final int right_arrow = 2131689560;

        public static final int search = 2131689561;

        public static final int select = 2131689562;

        public static final int shanchu = 2131689563;

        public static final int shelf = 2131689564;

        public static final int shelf_blue = 2131689565;

        public static final int shujia = 2131689566;

        public static final int spl1 = 2131689567;

        public static final int spl2 = 2131689568;

        public static final int state = 2131689569;

        public static final int tab_add = 2131689570;

        public static final int tab_hot = 2131689571;

        public static final int tab_read = 2131689572;

        public static final int tab_zan = 2131689573;

        public static final int three = 2131689574;

        public static final int triangle_arrow_icon = 2131689575;

        public static final int txt = 2131689576;

        public static final int write_note_icon = 2131689577;

        public static final int xuanze = 2131689578;

        public static final int xuanze111 = 2131689579;

        public static final int yidong = 2131689580;

        private mipmap() {
        }
    }

    public static final class navigation {

        public static final int mobile_navigation = 2131755008;

        private navigation() {
        }
    }

    public static final class string {

        public static final int add_more_fonts_to = 2131951648;

        public static final int app_name = 2131951651;

        public static final int book_delete = 2131951655;

        public static final int book_font = 2131951656;

        public static final int book_open = 2131951657;

        public static final int book_rename = 2131951658;

        public static final int book_toc = 2131951659;

        public static final int bookmark_edit = 2131951660;

        public static final int bookmarks = 2131951661;

        public static final int button_sure_default = 2131951678;

        public static final int catalog_home = 2131951686;

        public static final int confirm_format = 2131951692;

        public static final int continue_reading = 2131951693;

        public static final int controls_brightness = 2131951694;

        public static final int controls_fullscreen = 2131951695;

        public static final int controls_navigate = 2131951696;

        public static final int controls_nextpage = 2131951697;

        public static final int controls_prevpage = 2131951698;

        public static final int delete_bookmark = 2131951701;

        public static final int fbreader_sdk_key = 2131951822;

        public static final int hello_blank_fragment = 2131951843;

        public static final int image_fit_to_screen = 2131951847;

        public static final int image_fit_to_screen_all_images = 2131951848;

        public static final int image_original_size = 2131951849;

        public static final int image_original_size_all_images = 2131951850;

        public static final int keep_reading_position = 2131951852;

        public static final int loading_book = 2131951860;

        public static final int maxnum = 2131951901;

        public static final int minnum = 2131951905;

        public static final int my_readings = 2131951996;

        public static final int open_camera_failure = 2131952107;

        public static final int open_file = 2131952108;

        public static final int per_second = 2131952123;

        public static final int permission_camera_denied = 2131952124;

        public static final int permission_storage_denied = 2131952125;

        public static final int pref_rotate_summary = 2131952140;

        public static final int pref_rotate_title = 2131952141;

        public static final int pref_storagepath_summary = 2131952143;

        public static final int pref_storagepath_title = 2131952144;

        public static final int pref_theme_title = 2131952145;

        public static final int pref_tts_title = 2131952146;

        public static final int pref_volume_summary = 2131952147;

        public static final int pref_volume_title = 2131952148;

        public static final int sd_disable = 2131952162;

        public static final int search = 2131952163;

        public static final int search_book = 2131952164;

        public static final int search_local = 2131952165;

        public static final int sort_by = 2131952183;

        public static final int sort_by_added_asc = 2131952184;

        public static final int sort_by_added_desc = 2131952185;

        public static final int sort_by_name_a_z = 2131952186;

        public static final int sort_by_name_z_a = 2131952187;

        public static final int sort_by_opened_asc = 2131952188;

        public static final int sort_by_opened_desc = 2131952189;

        public static final int sync_conflict = 2131952216;

        public static final int title_activity_main5 = 2131952222;

        public static final int title_bookshelf = 2131952223;

        public static final int title_dashboard = 2131952224;

        public static final int title_found = 2131952225;

        public static final int title_home = 2131952226;

        public static final int title_me = 2131952227;

        public static final int title_notifications = 2131952228;

        public static final int view_mode = 2131952231;

        public static final int view_mode_continuous = 2131952232;

        public static final int view_mode_paging = 2131952233;

        private string() {
        }
    }

    public static final class style {

        public static final int AnimUiShelfSheet = 2132017155;

        public static final int AppBarOverlay = 2132017165;

        public static final int AppThemeDark_PopupOverlay = 2132017168;

        public static final int AppThemeLight_PopupOverlay = 2132017173;

        public static final int BottomDialog_Animation = 2132017455;

        public static final int Button_Blueline = 2132017457;

        public static final int Button_Grayline = 2132017458;

        public static final int Button_TabItem = 2132017459;

        public static final int Button_TabItemSelect = 2132017460;

        public static final int CommonDialog = 2132017464;

        public static final int CustomTabLayout = 2132017465;

        public static final int DiskSheetAnimation = 2132017471;

        public static final int ReadSettingDialog = 2132017558;

        public static final int TextAppearance_HomeTab = 2132017738;

        public static final int Theme_Calsavia_RailShim = 2132017829;

        public static final int Theme_MoveSaveDialog = 2132017939;

        public static final int Theme_ReaderRecord = 2132017940;

        public static final int UiShelfChip = 2132018066;

        public static final int UiShelfGhostBtn = 2132018067;

        public static final int UiShelfGroupLabel = 2132018068;

        public static final int UiShelfOption = 2132018069;

        public static final int UiShelfOptionHint = 2132018070;

        public static final int UiShelfOptionIcon = 2132018071;

        public static final int UiShelfOptionIconInline = 2132018072;

        public static final int UiShelfOptionInline = 2132018073;

        public static final int UiShelfOptionLabel = 2132018074;

        public static final int UiShelfOptionText = 2132018075;

        public static final int UiShelfOptionTextInline = 2132018076;

        public static final int UiShelfRowLabel = 2132018077;

        public static final int UiShelfSeg = 2132018078;

        public static final int UiSubBarAction = 2132018079;

        public static final int UiSubBarTitle = 2132018080;

        public static final int UiSubBtnGhost = 2132018081;

        public static final int UiSubBtnPrimary = 2132018082;

        public static final int UiSubCard = 2132018083;

        public static final int UiSubCardTitle = 2132018084;

        public static final int UiSubChip = 2132018085;

        public static final int UiSubEdit = 2132018086;

        public static final int UiSubField = 2132018087;

        public static final int UiSubHeroTitle = 2132018088;

        public static final int UiSubHint = 2132018089;

        public static final int UiSubIconBox = 2132018090;

        public static final int UiSubMeta = 2132018091;

        public static final int UiSubRow = 2132018092;

        public static final int UiSubRowSub = 2132018093;

        public static final int UiSubRowTitle = 2132018094;

        public static final int UiSubRowValue = 2132018095;

        public static final int UiSubSection = 2132018096;

        public static final int anim_slide_bottom_in_out = 2132018513;

        public static final int anim_slide_left_in_right_out = 2132018514;

        public static final int mycheckbox = 2132018521;

        public static final int statusbar_style = 2132018524;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] ShelfCoverImageView = { 2130969960, 2130969961 };

        public static final int ShelfCoverImageView_shelfCoverRadius = 0;

        public static final int ShelfCoverImageView_shelfCoverTopCornersOnly = 1;

        private styleable() {
        }
    }

    public static final class xml {

        public static final int filepaths = 2132148226;

        public static final int filepaths_public = 2132148227;

        public static final int network_security_config = 2132148232;

        private xml() {
        }
    }

}
