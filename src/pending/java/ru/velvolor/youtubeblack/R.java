package ru.velvolor.youtubeblack;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static int splash_pencil = 2130837510;
  }

  public static final class attr {
    private attr() {}

    public static int pencilInk = 2130968815;
  }

  public static final class color {
    private color() {}

    public static int black = 2131099681;

    public static int launch_background = 2131099720;

    public static int launch_ink = 2131099721;

    public static int purple_200 = 2131099745;

    public static int purple_500 = 2131099746;

    public static int purple_700 = 2131099747;

    public static int teal_200 = 2131099760;

    public static int teal_700 = 2131099761;

    public static int white = 2131099766;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230915;

    public static int ic_launcher_foreground = 2131230916;

    public static int ic_launcher_monochrome = 2131230917;

    public static int ic_telegram_login = 2131230918;

    public static int splash_animated_logo = 2131231008;

    public static int splash_logo = 2131231009;
  }

  public static final class font {
    private font() {}

    public static int caveat = 2131296256;
  }

  public static final class id {
    private id() {}

    public static int youtube_login_webview = 2131362092;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820574;
  }

  public static final class style {
    private style() {}

    public static int Theme_YouTubeBlack = 2131886387;

    public static int Theme_YouTubeBlack_Starting = 2131886388;

    public static int Theme_YouTubeBlack_Starting_Dark = 2131886389;

    public static int Theme_YouTubeBlack_Starting_Light = 2131886390;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    public static int locales_config = 2132017154;

    public static int share_paths = 2132017156;
  }
}
