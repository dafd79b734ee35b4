package com.drarorix.ads.testapp;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher=0x7f050051;
    public static int tv_banner=0x7f05005e;

    private drawable() {}
  }
  public static final class id {
    public static int bannerContainer=0x7f07002a;
    public static int btnConversion=0x7f070032;
    public static int btnDeepLink=0x7f070033;
    public static int btnInstream=0x7f070034;
    public static int btnInterstitial=0x7f070035;
    public static int btnLoadBanner=0x7f070036;
    public static int btnOutstream=0x7f070037;
    public static int btnVastFullscreen=0x7f070038;
    public static int envGroup=0x7f07003e;
    public static int envLocal=0x7f07003f;
    public static int envProd=0x7f070040;
    public static int eventLog=0x7f070041;
    public static int outstreamContainer=0x7f07008b;
    public static int vastTokenInput=0x7f0700a4;
    public static int zoneIdInput=0x7f0700a8;

    private id() {}
  }
  public static final class layout {
    public static int activity_main=0x7f090000;

    private layout() {}
  }
  public static final class string {
    public static int app_name=0x7f0b0000;
    public static int btn_conversion=0x7f0b0001;
    public static int btn_deep_link=0x7f0b0002;
    public static int btn_instream=0x7f0b0003;
    public static int btn_interstitial=0x7f0b0004;
    public static int btn_load_banner=0x7f0b0005;
    public static int btn_outstream=0x7f0b0006;
    public static int btn_vast_fullscreen=0x7f0b0007;
    public static int env_local=0x7f0b0009;
    public static int env_prod=0x7f0b000a;
    public static int env_restart_notice=0x7f0b000b;
    public static int hint_vast_token=0x7f0b0043;
    public static int hint_zone_id=0x7f0b0044;
    public static int label_env=0x7f0b0045;
    public static int label_event_log=0x7f0b0046;
    public static int label_vast_token=0x7f0b0047;
    public static int label_zone_id=0x7f0b0048;
    public static int lorem_filler=0x7f0b0049;

    private string() {}
  }
  public static final class xml {
    public static int network_security_config=0x7f0e0001;

    private xml() {}
  }
}
