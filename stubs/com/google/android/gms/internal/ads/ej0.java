// Stand-in for an ad SDK internal provider: a() (and zzb()) yields the ha1 it was built with.
package com.google.android.gms.internal.ads;

public final class ej0 implements e82 {
    public final ha1 a;

    public ej0(ha1 a) {
        this.a = a;
    }

    public ha1 a() {
        return this.a;
    }

    @Override
    public Object zzb() {
        return a();
    }
}
