// Stand-in for an ad SDK internal message type: C() returns the shared default instance.
package com.google.android.gms.internal.ads;

public final class ml {
    private static final ml DEFAULT = new ml();

    public static ml C() {
        return DEFAULT;
    }
}
