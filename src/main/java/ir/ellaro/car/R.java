package ir.ellaro.car;

public final class R {
  private R() {}

  public static final class color {
    public static int motyar_icon_background = 2131034127;

    private color() {}
  }

  public static final class drawable {
    public static int car_illustration = 2131165185;

    public static int car_studio = 2131165186;

    public static int drive_editorial = 2131165206;

    public static int feature_ai = 2131165207;

    public static int feature_service = 2131165208;

    public static int garage_cutout_v012 = 2131165209;

    public static int garage_night = 2131165210;

    public static int hero_drive = 2131165213;

    public static int ic_car = 2131165220;

    public static int ic_motyar_foreground = 2131165221;

    public static int ic_motyar_notification = 2131165222;

    public static int iran_flag = 2131165223;

    public static int menu_analysis = 2131165300;

    public static int menu_assistant = 2131165301;

    public static int menu_garage = 2131165302;

    public static int midnight_radio = 2131165303;

    public static int radio_journey = 2131165317;

    public static int studio_detail = 2131165318;

    public static int studio_hero = 2131165319;

    private drawable() {}
  }

  public static final class font {
    public static int vazirmatn = 2131230720;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_motyar = 2131492864;

    private mipmap() {}
  }

  public static final class raw {
    public static int motyar_start = 2131558400;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131623937;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131689472;

    private style() {}
  }
}
