// Stand-in for an ad SDK internal holder of a shared default: a is the single r60 instance.
package com.google.android.gms.internal.ads;

public final class s60 {
    public static final r60 a = new r60();
}
