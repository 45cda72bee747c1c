// Stand-in for the ad SDK's VersionInfoParcel: an empty placeholder type.
package com.google.android.gms.ads.internal.util.client;

public final class VersionInfoParcel {
    public VersionInfoParcel() {
    }
}
