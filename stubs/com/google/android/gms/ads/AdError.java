// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

public class AdError {
  private final int code;
  private final String message;

  public AdError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
