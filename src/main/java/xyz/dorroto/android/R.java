package xyz.dorroto.android;

public final class R {

  private R() {}

  public static final class color {

    public static int icon_accent = 2130771968;

    public static int icon_background = 2130771969;

    public static int icon_ink = 2130771970;
    private color() {}
  }

  public static final class drawable {

    public static int ic_launcher_foreground = 2130837504;

    public static int ic_launcher_monochrome = 2130837505;
    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2130903040;

    public static int ic_launcher_round = 2130903041;
    private mipmap() {}
  }

  public static final class string {

    public static int limits = 2130968576;
    private string() {}
  }

  public static final class xml {

    public static int data_extraction_rules = 2131034112;
    private xml() {}
  }
}
