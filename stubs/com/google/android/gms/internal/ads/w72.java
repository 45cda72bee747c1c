// Stand-in for an ad SDK internal factory interface: an a82 provider that factories such as l11 and oo0 implement.
package com.google.android.gms.internal.ads;

public interface w72 extends a82 {
}
