// Stand-in for an ad SDK internal product type: keeps its eight constructor arguments in fields a..h.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class t91 {
    public final String a;
    public final q91 b;
    public final Context c;
    public final l91 d;
    public final ea1 e;
    public final jc0 f;
    public final ff g;
    public final ts0 h;

    public t91(String a, q91 b, Context c, l91 d, ea1 e, jc0 f, ff g, ts0 h) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
    }
}
