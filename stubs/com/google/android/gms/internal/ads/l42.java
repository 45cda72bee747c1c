// Stand-in for an ad SDK internal marker interface (no members).
package com.google.android.gms.internal.ads;

public interface l42 {
}
