package app.jalrira.remoteandroid;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05005f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070090;

    public static int ic_notification = 0x7f070098;
  }

  public static final class id {
    private id() {}

    public static int a11y_status = 0x7f08000e;

    public static int battery_status = 0x7f080054;

    public static int code = 0x7f08006b;

    public static int code_hint = 0x7f08006c;

    public static int enable_battery = 0x7f08009c;

    public static int enable_control = 0x7f08009d;

    public static int server = 0x7f080169;

    public static int status = 0x7f080186;

    public static int toggle = 0x7f0801ad;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int accessibility_description = 0x7f0f001b;

    public static int accessibility_label = 0x7f0f001c;

    public static int app_name = 0x7f0f001e;

    public static int notification_channel = 0x7f0f009d;
  }

  public static final class style {
    private style() {}

    public static int Theme_RemoteAndroid = 0x7f100274;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 0x7f120000;
  }
}
