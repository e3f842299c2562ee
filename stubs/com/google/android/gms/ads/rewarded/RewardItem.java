// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
  private final String type;
  private final int amount;

  public RewardItem(String type, int amount) {
    this.type = type;
    this.amount = amount;
  }

  public String getType() {
    return type;
  }

  public int getAmount() {
    return amount;
  }
}
