// Stand-in for an ad SDK internal fixed-value provider: holds a value in a and zzb() returns it.
package com.google.android.gms.internal.ads;

public final class x72 implements w72 {
    public final Object a;

    public x72(Object a) {
        this.a = a;
    }

    @Override
    public Object zzb() {
        return this.a;
    }
}
