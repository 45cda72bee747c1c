// Stand-in for an ad SDK internal product type: keeps its nine constructor arguments in fields a..i.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.util.zzj;

import java.util.concurrent.Executor;

public final class no0 {
    public final zzj a;
    public final ha1 b;
    public final fo0 c;
    public final co0 d;
    public final uo0 e;
    public final zo0 f;
    public final Executor g;
    public final r60 h;
    public final ao0 i;

    public no0(zzj a, ha1 b, fo0 c, co0 d, uo0 e, zo0 f, Executor g, r60 h, ao0 i) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
    }
}
