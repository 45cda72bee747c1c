// Stand-in for an ad SDK internal precondition helper: g(Object) rejects null and returns its argument.
package com.google.android.gms.internal.ads;

public final class it1 {
    public static Object g(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        return o;
    }
}
