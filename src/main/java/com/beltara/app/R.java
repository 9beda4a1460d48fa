package com.beltara.app;

public final class R {
  private R() {}

  public static final class layout {
    public static int widget_sound = 0x7f08001b;
    private layout() {}
  }

  public static final class drawable {
    public static int widget_bg = 0x7f05006b;
    public static int widget_btn = 0x7f05006c;
    public static int ic_short_sleep = 0x7f05000a;
    public static int ic_short_focus = 0x7f050007;
    public static int ic_launcher_foreground = 0x7f050006;
    public static int ic_short_story = 0x7f05000b;
    public static int ic_short_nap = 0x7f050008;
    public static int ic_widget_focus = 0x7f05000c;
    public static int ic_widget_moon = 0x7f05000e;
    public static int ic_widget_radio = 0x7f050011;
    public static int ic_widget_play = 0x7f050010;
    public static int ic_widget_pause = 0x7f05000f;
    public static int ic_short_radio = 0x7f050009;
    public static int ic_widget_logo = 0x7f05000d;
    private drawable() {}
  }

  public static final class id {
    public static int widget_root = 0x7f060063;
    public static int widget_btn_sleep = 0x7f060060;
    public static int widget_btn_radio = 0x7f06005f;
    public static int widget_btn_focus = 0x7f06005e;
    public static int widget_subtitle = 0x7f060064;
    public static int widget_title = 0x7f060065;
    public static int widget_logo = 0x7f060061;
    public static int widget_play = 0x7f060062;
    private id() {}
  }

  public static final class xml {
    public static int sound_widget_info = 0x7f0d0002;
    public static int shortcuts = 0x7f0d0001;
    public static int file_paths = 0x7f0d0000;
    private xml() {}
  }

  public static final class string {
    public static int shortcut_sleep_long = 0x7f0a0076;
    public static int shortcut_nap_long = 0x7f0a0072;
    public static int shortcut_sleep = 0x7f0a0075;
    public static int shortcut_radio_long = 0x7f0a0074;
    public static int shortcut_focus_long = 0x7f0a0070;
    public static int shortcut_radio = 0x7f0a0073;
    public static int widget_desc = 0x7f0a0082;
    public static int shortcut_nap = 0x7f0a0071;
    public static int shortcut_story_long = 0x7f0a0078;
    public static int shortcut_focus = 0x7f0a006f;
    public static int shortcut_story = 0x7f0a0077;
    public static int app_name = 0x7f0a0001;
    private string() {}
  }

  public static final class style {
    public static int Theme_Beltara = 0x7f0b000f;
    private style() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f030004;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    private mipmap() {}
  }
}
