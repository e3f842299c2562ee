// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

public class AdRequest {
  public static final int ERROR_CODE_INVALID_REQUEST = 1;

  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
