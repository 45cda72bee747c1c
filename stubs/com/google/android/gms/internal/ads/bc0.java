// Stand-in for an ad SDK internal factory: a() (and zzb()) yields the co0 it was built with.
package com.google.android.gms.internal.ads;

public final class bc0 implements w72 {
    public final co0 a;

    public bc0(co0 a) {
        this.a = a;
    }

    public co0 a() {
        return this.a;
    }

    @Override
    public Object zzb() {
        return a();
    }
}
