package com.ellevik.mangochat;

/**
 * Resource index for the app module.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f04001d;
    public static int ic_launcher_foreground = 0x7f04001c;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f02000f;
    public static int mango_green = 0x7f020010;
    public static int mango_orange = 0x7f020011;
    public static int mango_yellow = 0x7f020012;
  }

  public static final class style {
    private style() {}

    public static int Theme_MangoChat = 0x7f0b000a;
  }

  public static final class raw {
    private raw() {}

    public static int notification_pixies = 0x7f090001;

    public static int pleasant_ringtone = 0x7f090002;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0d0000;

    public static int network_security_config = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
    public static int google_api_key = 0x7f0a0022;
    public static int project_id = 0x7f0a0063;
    public static int gcm_defaultSenderId = 0x7f0a0021;
    public static int google_app_id = 0x7f0a0023;
    public static int google_storage_bucket = 0x7f0a0025;
    public static int google_crash_reporting_api_key = 0x7f0a0024;
  }
}
