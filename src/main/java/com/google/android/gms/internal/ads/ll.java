/*
 * Ties c32 to ml and to itself, seeding the superclass with ml.C().
 */
package com.google.android.gms.internal.ads;

public final class ll extends c32<ml, ll> implements l42 {
    public ll() {
        super(ml.C());
    }
}
