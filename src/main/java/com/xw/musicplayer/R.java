package com.xw.musicplayer;

public final class R {
  private R() {}

  public static final class attr {
    public static final int float_max = 2130969184;
    public static final int float_roundColor = 2130969185;
    public static final int float_roundProgressColor = 2130969186;
    public static final int float_roundWidth = 2130969187;
    public static final int float_style = 2130969188;
    public static final int float_textColor = 2130969189;
    public static final int float_textIsDisplayable = 2130969190;
    public static final int float_textSize = 2130969191;

    private attr() {}
  }

  public static final class color {
    public static final int music_black = 2131100768;
    public static final int music_gray = 2131100769;
    public static final int music_light_gray = 2131100770;
    public static final int music_transparent = 2131100771;
    public static final int music_white = 2131100772;

    private color() {}
  }

  public static final class drawable {
    public static final int music_bar_selector_white = 2131231553;
    public static final int music_float_bg = 2131231554;
    public static final int music_loading_animation = 2131231555;

    private drawable() {}
  }

  public static final class id {
    public static final int FILL = 2131296283;
    public static final int STROKE = 2131296297;
    public static final int float_seekbar = 2131296732;
    public static final int image_cancle = 2131296798;
    public static final int image_last = 2131296799;
    public static final int image_next = 2131296800;
    public static final int image_start = 2131296801;
    public static final int iv_show_control_view = 2131296917;
    public static final int linear_menu = 2131296950;
    public static final int ll_detail = 2131296977;
    public static final int ll_float_normal = 2131296983;
    public static final int player_album_art = 2131297260;
    public static final int player_albumname = 2131297261;
    public static final int player_author_name = 2131297262;
    public static final int player_close = 2131297263;
    public static final int player_next = 2131297264;
    public static final int player_pause = 2131297265;
    public static final int player_play = 2131297266;
    public static final int player_previous = 2131297267;
    public static final int player_progress_bar = 2131297268;
    public static final int player_song_name = 2131297269;

    private id() {}
  }

  public static final class layout {
    public static final int float_normal_view = 2131493038;
    public static final int music_notify_player_big = 2131493187;
    public static final int music_notify_player_small = 2131493188;

    private layout() {}
  }

  public static final class mipmap {
    public static final int float_image_cancle = 2131689491;
    public static final int float_image_last = 2131689492;
    public static final int float_image_next = 2131689493;
    public static final int float_image_start = 2131689494;
    public static final int float_image_stop = 2131689495;
    public static final int float_music_icon = 2131689496;
    public static final int ic_float_music_last = 2131689505;
    public static final int ic_float_music_next = 2131689506;
    public static final int ic_float_music_start = 2131689507;
    public static final int ic_float_music_stop = 2131689508;
    public static final int music_ic_progress = 2131689540;

    private mipmap() {}
  }

  public static final class styleable {
    public static final int[] FloatRoundSeekBar = {
      2130969184, 2130969185, 2130969186, 2130969187,
      2130969188, 2130969189, 2130969190, 2130969191
    };
    public static final int FloatRoundSeekBar_float_max = 0;
    public static final int FloatRoundSeekBar_float_roundColor = 1;
    public static final int FloatRoundSeekBar_float_roundProgressColor = 2;
    public static final int FloatRoundSeekBar_float_roundWidth = 3;
    public static final int FloatRoundSeekBar_float_style = 4;
    public static final int FloatRoundSeekBar_float_textColor = 5;
    public static final int FloatRoundSeekBar_float_textIsDisplayable = 6;
    public static final int FloatRoundSeekBar_float_textSize = 7;

    private styleable() {}
  }
}
