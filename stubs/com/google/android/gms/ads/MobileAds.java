// Stand-in for the ad SDK's MobileAds: initialization and request configuration, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public final class MobileAds {
    /** The SDK's ERROR_CODE_INVALID_REQUEST. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        Map<String, AdapterStatus> adapters = Collections.singletonMap(
                MobileAds.class.getName(),
                new AdapterStatus(AdapterStatus.State.READY, "Stand-in adapter", 0));
        InitializationStatus status = new InitializationStatus(adapters);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    public static synchronized void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration != null) {
            requestConfiguration = configuration;
        }
    }

    public static synchronized RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    /** True when the id has the form ca-app-pub-&lt;digits&gt;/&lt;digits&gt;. */
    public static boolean isValidAdUnitId(String adUnitId) {
        return adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches();
    }

    /** The error reported when a load is asked for with a malformed ad unit id. */
    public static LoadAdError invalidAdUnitError() {
        return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", ERROR_DOMAIN);
    }
}
