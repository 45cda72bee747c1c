/*
 * Two static helpers: one builds PackageInfoFlags with no flags set, and the other casts an object
 * to OnBackInvokedCallback, throwing ClassCastException for any other type.
 */
package com.lorradex.platformer;

import android.content.pm.PackageManager;
import android.window.OnBackInvokedCallback;

public final class ApiCompat {
    public static PackageManager.PackageInfoFlags emptyPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static OnBackInvokedCallback toBackCallback(Object obj) {
        return (OnBackInvokedCallback) obj;
    }
}
