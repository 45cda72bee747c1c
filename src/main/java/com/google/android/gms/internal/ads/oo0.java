/*
 * Acts as one of two factories, chosen by the constructor used and recorded in a: mode 0 builds an
 * no0 from eight providers plus the default s60.a, and mode 1 builds a t91 from two fixed values
 * held in x72 wrappers and six providers. Fields are shared between the modes and hold different
 * things in each, so zzb() narrows their types with casts.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;
import com.google.android.gms.ads.internal.util.zzj;

import java.util.concurrent.Executor;

public final class oo0 implements w72 {
    public final int a;
    public final e82 c;
    public final e82 d;
    public final a82 f;
    public final w72 g;
    public final a82 h;
    public final a82 i;
    public final e82 e;
    public final v72 b;

    public oo0(vb0 c, ej0 d, a82 f, bc0 g, w72 h, w72 i, v72 e, v72 b) {
        this.a = 0;
        this.c = c;
        this.d = d;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.e = e;
        this.b = b;
    }

    public oo0(x72 f, v72 b, x72 g, v72 h, v72 i, kc0 c, v72 d, v72 e) {
        this.a = 1;
        this.f = f;
        this.b = b;
        this.g = g;
        this.h = h;
        this.i = i;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    public no0 a() {
        zzj zzj = ((vb0) this.c).zzb();
        final ha1 ha = ((ej0) this.d).a();
        final fo0 fo = (fo0) this.f.zzb();
        final co0 co = ((bc0) this.g).a();
        final uo0 uo = (uo0) ((w72) this.h).zzb();
        final zo0 zo = (zo0) ((w72) this.i).zzb();
        final Executor executor = (Executor) this.e.zzb();
        // The shared s60.a default goes through it1.g before it is handed to no0.
        final r60 def = s60.a;
        it1.g(def);
        return new no0(zzj, ha, fo, co, uo, zo, executor, def, (ao0) this.b.zzb());
    }

    @Override
    public final Object zzb() {
        return switch (this.a) {
            case 0 -> this.a();
            default -> {
                // In mode 1, f and g wrap fixed values that are read straight from x72.a rather
                // than through zzb().
                final String s = (String) ((x72) this.f).a;
                final q91 q = (q91) this.b.zzb();
                final Context context = (Context) ((x72) this.g).a;
                yield new t91(s, q, context, (l91) ((v72) this.h).zzb(), (ea1) ((v72) this.i).zzb(), ((kc0) this.c).a(), (ff) this.d.zzb(), (ts0) this.e.zzb());
            }
        };
    }
}
