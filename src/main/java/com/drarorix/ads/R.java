package com.drarorix.ads;

public final class R {
  private R() {}

  public static final class attr {
    public static int drarorixZoneId=0x7f020025;

    private attr() {}
  }
  public static final class styleable {
    public static int[] DrarorixBannerView={
      0x7f020025
    };
    public static int DrarorixBannerView_drarorixZoneId=0;

    private styleable() {}
  }
}
