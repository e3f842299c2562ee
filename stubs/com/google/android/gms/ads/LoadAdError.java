// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

/** A load refused before any network answered, so it carries no response info. */
public class LoadAdError extends AdError {
  public LoadAdError(int code, String message) {
    super(code, message);
  }

  public ResponseInfo getResponseInfo() {
    return null;
  }
}
