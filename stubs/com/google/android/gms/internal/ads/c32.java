// Stand-in for an ad SDK internal generic builder base class: keeps the message it starts from in a.
package com.google.android.gms.internal.ads;

public class c32<M, B> {
    public final M a;

    public c32(M a) {
        this.a = a;
    }
}
