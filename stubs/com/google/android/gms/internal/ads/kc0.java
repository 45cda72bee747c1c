// Stand-in for an ad SDK internal provider: a() (and zzb()) yields the jc0 it was built with.
package com.google.android.gms.internal.ads;

public final class kc0 implements e82 {
    public final jc0 a;

    public kc0(jc0 a) {
        this.a = a;
    }

    public jc0 a() {
        return this.a;
    }

    @Override
    public Object zzb() {
        return a();
    }
}
