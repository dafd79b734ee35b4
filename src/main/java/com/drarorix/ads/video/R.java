package com.drarorix.ads.video;

public final class R {
  private R() {}
}
