package com.lorradex.platformer;

import kotlin.jvm.functions.Function0;

public final class AdMobStringSupplier implements Function0<Object> {
    public final int mode;
    public final AdMobBridge bridge;
    public final String text;

    /**
     * Argument order picks the action: (bridge, text) shows a rewarded ad, while (text, bridge)
     * sets the banner position to the text.
     */
    public AdMobStringSupplier(AdMobBridge adMobBridge, String text) {
        this.mode = 0;
        this.bridge = adMobBridge;
        this.text = text;
    }

    public AdMobStringSupplier(String text, AdMobBridge adMobBridge) {
        this.mode = 1;
        this.text = text;
        this.bridge = adMobBridge;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return AdMobBridge.runShowRewarded(this.bridge, this.text);
            default:
                return AdMobBridge.runSetBannerPosition(this.bridge, this.text);
        }
    }
}
