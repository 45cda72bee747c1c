/*
 * Queries package info only for its exception: the result is discarded, so a missing package
 * reaches the caller as NameNotFoundException.
 */
package com.lorradex.platformer;

import android.content.pm.PackageManager;

public final class PackageInfoLookup {
    public static void requirePackageInfo(PackageManager packageManager, String packageName, PackageManager.PackageInfoFlags packageInfoFlags) throws PackageManager.NameNotFoundException {
        packageManager.getPackageInfo(packageName, packageInfoFlags);
    }
}
