/*
 * Builds a k11 on demand by asking each of eleven stored providers for its value through zzb() and
 * passing the results, cast to their expected types, to the k11 constructor in field order a
 * through k. No result is kept, so each zzb() call asks every provider again and returns a new
 * k11.
 */
package com.google.android.gms.internal.ads;

public final class l11 implements w72 {
    public final v72 a;
    public final v72 b;
    public final v72 c;
    public final v72 d;
    public final v72 e;
    public final v72 f;
    public final e82 g;
    public final v72 h;
    public final v72 i;
    public final v72 j;
    public final v72 k;

    public l11(v72 a, v72 b, v72 c, v72 d, v72 e, v72 f, v72 g, v72 h, v72 i, v72 j, v72 k) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
    }

    @Override
    public final Object zzb() {
        hj0 hj = (hj0) this.a.zzb();
        hm0 hm = (hm0) this.b.zzb();
        rj0 rj = (rj0) this.c.zzb();
        ak0 ak = (ak0) this.d.zzb();
        ck0 ck = (ck0) this.e.zzb();
        oj0 oj = (oj0) this.f.zzb();
        bl0 bl = (bl0) this.g.zzb();
        qm0 qm = (qm0) this.h.zzb();
        kk0 kk = (kk0) this.i.zzb();
        mm0 mm = (mm0) this.j.zzb();
        zk0 zk = (zk0) this.k.zzb();
        return new k11(hj, hm, rj, ak, ck, oj, bl, qm, kk, mm, zk);
    }
}
