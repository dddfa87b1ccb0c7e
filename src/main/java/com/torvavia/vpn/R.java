package com.torvavia.vpn;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    public static int finite_blue = 0x7f05003c;
    public static int finite_teal = 0x7f05003d;
    public static int finite_teal_dark = 0x7f05003e;
    public static int ic_launcher_background = 0x7f050043;
    public static int white = 0x7f05006a;
    public static int window_bg_dark = 0x7f05006b;
    public static int window_bg_light = 0x7f05006c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070073;
    public static int ic_launcher_foreground = 0x7f070074;
    public static int ic_stat_shield = 0x7f070075;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_FiniteVPN = 0x7f0e010f;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }
}
