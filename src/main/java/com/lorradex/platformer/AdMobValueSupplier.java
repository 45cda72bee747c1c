/*
 * A Kotlin Function0 that defers a call on its AdMobBridge: mode 0 invokes runShowBanner, every
 * other mode invokes runDestroy, and invoke returns whatever that helper returns.
 */
package com.lorradex.platformer;

import kotlin.jvm.functions.Function0;

public final class AdMobValueSupplier implements Function0<Object> {
    public final int mode;
    public final AdMobBridge bridge;

    public AdMobValueSupplier(AdMobBridge adMobBridge, int mode) {
        this.mode = mode;
        this.bridge = adMobBridge;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return AdMobBridge.runShowBanner(this.bridge);
            default:
                return AdMobBridge.runDestroy(this.bridge);
        }
    }
}
