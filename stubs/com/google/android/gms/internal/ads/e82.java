// Stand-in for an ad SDK internal provider interface: zzb() yields the provided value.
package com.google.android.gms.internal.ads;

public interface e82 {
    Object zzb();
}
