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

    /** Posts a full-screen ad's load result: the ad for a well-formed unit id, else the invalid-id error. */
    public static <T> void postLoad(String adUnitId, AdLoadCallback<T> callback, T ad) {
        final boolean valid = isValidAdUnitId(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (valid) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(invalidAdUnitError());
            }
        });
    }

    /**
     * Posts a full-screen show: a second show of the same ad fails; otherwise the ad is shown, makes
     * its impression, pays the reward (if any) and is dismissed at once, as there is no screen to close.
     */
    public static void postShow(FullScreenContentCallback callback, boolean alreadyShown, Runnable reward) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (alreadyShown) {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(
                            ERROR_CODE_INVALID_REQUEST, "The ad has already been shown.", ERROR_DOMAIN));
                }
                return;
            }
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (reward != null) {
                reward.run();
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    /** The error reported when a load is asked for with a malformed ad unit id. */
    public static LoadAdError invalidAdUnitError() {
        return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", ERROR_DOMAIN);
    }
}
