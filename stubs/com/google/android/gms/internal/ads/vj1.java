// Stand-in for an ad SDK internal precondition helper: h(message, condition) throws IllegalStateException(message) when condition is false.
package com.google.android.gms.internal.ads;

public final class vj1 {
    public static void h(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
