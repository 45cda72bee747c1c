// Stand-in for an ad SDK internal provider interface: an e82 that oo0 keeps in a82-typed fields.
package com.google.android.gms.internal.ads;

public interface a82 extends e82 {
}
