// Stand-in for an ad SDK internal provider interface: the general provider argument; a lambda () -> value implements it.
package com.google.android.gms.internal.ads;

public interface v72 extends a82 {
}
