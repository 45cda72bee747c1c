// Stand-in for an ad SDK internal value type: an empty plain class.
package com.google.android.gms.internal.ads;

public class bl0 {
}
