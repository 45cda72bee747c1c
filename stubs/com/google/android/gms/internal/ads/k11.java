// Stand-in for an ad SDK internal product type: keeps its eleven constructor arguments in fields a..k.
package com.google.android.gms.internal.ads;

public final class k11 {
    public final hj0 a;
    public final hm0 b;
    public final rj0 c;
    public final ak0 d;
    public final ck0 e;
    public final oj0 f;
    public final bl0 g;
    public final qm0 h;
    public final kk0 i;
    public final mm0 j;
    public final zk0 k;

    public k11(hj0 a, hm0 b, rj0 c, ak0 d, ck0 e, oj0 f, bl0 g, qm0 h, kk0 i, mm0 j, zk0 k) {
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
}
