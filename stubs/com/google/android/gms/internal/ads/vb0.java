// Stand-in for an ad SDK internal provider: zzb() yields the zzj it was built with.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.util.zzj;

public final class vb0 implements e82 {
    public final zzj a;

    public vb0(zzj a) {
        this.a = a;
    }

    @Override
    public zzj zzb() {
        return this.a;
    }
}
