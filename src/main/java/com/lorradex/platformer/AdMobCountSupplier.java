/*
 * A Kotlin no-argument function that, when invoked, calls a static AdMobBridge helper on its
 * bridge and returns the result: mode 0 calls runUpdateBannerMargins, and any other mode calls
 * runShowInterstitial.
 */
package com.lorradex.platformer;

import kotlin.jvm.functions.Function0;

public final class AdMobCountSupplier implements Function0<Object> {
    public final int mode;
    public final AdMobBridge bridge;

    public AdMobCountSupplier(AdMobBridge adMobBridge, int mode) {
        this.mode = mode;
        this.bridge = adMobBridge;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return AdMobBridge.runUpdateBannerMargins(this.bridge);
            default:
                return AdMobBridge.runShowInterstitial(this.bridge);
        }
    }
}
