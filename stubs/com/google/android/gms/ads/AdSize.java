// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

import android.content.Context;

/** A size in dp. */
public final class AdSize {
  public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

  private final int width;
  private final int height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** 50 dp high at 320 dp wide, growing with the width up to 90 dp. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    // The context is ignored here, unlike the SDK, which sizes the banner by the screen.
    return new AdSize(width, Math.max(50, Math.min(90, width * 50 / 320)));
  }

  public int getWidthInPixels(Context context) {
    return Math.round(width * context.getResources().getDisplayMetrics().density);
  }

  public int getHeightInPixels(Context context) {
    return Math.round(height * context.getResources().getDisplayMetrics().density);
  }
}
