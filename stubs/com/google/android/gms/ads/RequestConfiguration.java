// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only what this
// plug-in calls. It loads after a short delay, shows and reports the way the service would.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
  private final List<String> testDeviceIds;

  private RequestConfiguration(List<String> testDeviceIds) {
    this.testDeviceIds = testDeviceIds;
  }

  public List<String> getTestDeviceIds() {
    return testDeviceIds;
  }

  public static class Builder {
    private List<String> testDeviceIds;

    public Builder setTestDeviceIds(List<String> testDeviceIds) {
      this.testDeviceIds = testDeviceIds;
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration(testDeviceIds);
    }
  }
}
