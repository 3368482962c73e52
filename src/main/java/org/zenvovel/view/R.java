package org.zenvovel.view;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int fbreader_gesture_flick = 0x7f13026a;
        public static final int fbreader_gesture_none = 0x7f13026b;
        public static final int fbreader_gesture_tap = 0x7f13026c;
        public static final int fbreader_gesture_tap_and_flick = 0x7f13026d;
        public static final int fbreader_orientation_both = 0x7f13026e;
        public static final int fbreader_orientation_horizontal = 0x7f13026f;
        public static final int fbreader_orientation_none = 0x7f130270;
        public static final int fbreader_orientation_vertical = 0x7f130271;
        public static final int fbreader_progress_indicator_footer = 0x7f130272;
        public static final int fbreader_progress_indicator_footer_old_style = 0x7f130273;
        public static final int fbreader_progress_indicator_none = 0x7f130274;
        public static final int fbreader_progress_indicator_scroller = 0x7f130275;
        public static final int fbreader_progress_indicator_scroller_as_progress = 0x7f130276;
        public static final int fbreader_turn_page_animation_curl = 0x7f130277;
        public static final int fbreader_turn_page_animation_none = 0x7f130278;
        public static final int fbreader_turn_page_animation_shift = 0x7f130279;
        public static final int fbreader_turn_page_animation_slide = 0x7f13027a;
        public static final int fbreader_turn_page_animation_slide_old = 0x7f13027b;

        private string() {
        }
    }
}
