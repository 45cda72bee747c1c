// Stand-in for the ad SDK's internal zzj: an empty placeholder type.
package com.google.android.gms.ads.internal.util;

public final class zzj {
    public zzj() {
    }
}
