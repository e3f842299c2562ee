// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

/** Every ad of this stand-in is served by AdMob's own network. */
public class ResponseInfo {
  static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";
  private static final String ADMOB_AD_SOURCE_ID = "5450213213286189855";

  /**
   * Always AdMob's adapter, unlike the SDK.
   */
  public String getMediationAdapterClassName() {
    return ADMOB_ADAPTER;
  }

  public AdapterResponseInfo getLoadedAdapterResponseInfo() {
    return new AdapterResponseInfo(ADMOB_AD_SOURCE_ID);
  }
}
