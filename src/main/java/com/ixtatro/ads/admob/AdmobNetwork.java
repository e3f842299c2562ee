/*
 * Starts the mobile ads SDK and supplies static helpers that the ad wrappers use to turn SDK
 * objects into strings for events. The context constructor begins SDK start-up. Its callback
 * stores the per-adapter status map and raises the network-initialized event, and hasInitialized
 * becomes true once that map is non-empty. The helpers reduce an error to a code and message, a
 * response to a network alias or an ad source id, and a precision constant to its name.
 */
package com.ixtatro.ads.admob;

import android.content.Context;

import com.google.android.gms.ads.AdValue.PrecisionType;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.ixtatro.InvokerKt;

import java.util.Map;

public class AdmobNetwork {
    private static final String TAG = "AdmobNetwork";

    /**
     * Stays null until the start-up callback runs.
     */
    private Map<String, AdapterStatus> networkStatusMap;

    public boolean hasInitialized() {
        return networkStatusMap != null && networkStatusMap.size() > 0;
    }

    public AdmobNetwork() {
        // Building without a context always throws.
        throw new ExceptionInInitializerError();
    }

    public AdmobNetwork(Context context) {
        MobileAds.initialize(context, status -> {
            networkStatusMap = status.getAdapterStatusMap();
            InvokerKt.getEventBus().onNetworkInitialized();
        });
    }

    public static String formatError(com.google.android.gms.ads.AdError adError) {
        // An error with code 3 and message "No fill." becomes "[3] No fill.".
        return String.format("[%s] %s", adError.getCode(), adError.getMessage());
    }

    public static String getNetworkAlias(String className) {
        if (className == null)
            return null;

        // The limit of -1 keeps trailing empty parts. A class name ending in a dot therefore
        // yields an empty last segment.
        String[] paths = className.split("\\.", -1);
        // "a.b.FooAdapter" becomes "Foo". Every "Adapter" in the last segment is removed, not only
        // a suffix.
        String network = paths[paths.length - 1].replace("Adapter", "");
        return network;
    }

    public static String getNetworkAlias(ResponseInfo responseInfo) {
        if (responseInfo == null)
            return "";

        return getNetworkAlias(responseInfo.getMediationAdapterClassName());
    }

    public static String getAdSourceId(ResponseInfo responseInfo) {
        if (responseInfo == null)
            return null;

        // Null when no adapter's ad was loaded, and then no source id is reported.
        AdapterResponseInfo adapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();
        if (adapterResponseInfo == null) {
            return null;
        }

        return adapterResponseInfo.getAdSourceId();
    }

    public static String getPrecisionTypeName(int precision) {
        switch (precision) {
            case PrecisionType.PUBLISHER_PROVIDED:
                return "PUBLISHER_PROVIDED";

            case PrecisionType.PRECISE:
                return "PRECISE";

            case PrecisionType.ESTIMATED:
                return "ESTIMATED";

            case PrecisionType.UNKNOWN:
                return "UNKNOWN";
        }

        // Any precision value not matched above maps to an empty string.
        return "";
    }
}
