// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

public class AdValue {
  public @interface PrecisionType {
    int UNKNOWN = 0;
    int ESTIMATED = 1;
    int PUBLISHER_PROVIDED = 2;
    int PRECISE = 3;
  }

  private final int precisionType;
  private final String currencyCode;
  private final long valueMicros;

  AdValue(int precisionType, String currencyCode, long valueMicros) {
    this.precisionType = precisionType;
    this.currencyCode = currencyCode;
    this.valueMicros = valueMicros;
  }

  public int getPrecisionType() {
    return precisionType;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public long getValueMicros() {
    return valueMicros;
  }
}
