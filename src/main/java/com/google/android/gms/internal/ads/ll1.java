/*
 * Walks a pl1 by index and leaves the subclass's a(int) to turn each index into an element. It
 * throws ConcurrentModificationException once the map's w counter no longer matches s. remove()
 * deletes through the map, then steps the index back by one.
 */
package com.google.android.gms.internal.ads;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class ll1 implements Iterator {
    public final pl1 v;
    // Index of the next element, or -1 when exhausted.
    public int t;
    // Expected modification count of the backing map.
    public int s;
    // Index of the element last returned, or -1.
    public int u;

    public ll1(pl1 map) {
        this.v = map;
        this.s = map.w;
        // An empty map starts exhausted, so hasNext() is false at once.
        this.t = map.isEmpty() ? -1 : 0;
        this.u = -1;
    }
    @Override
    public final boolean hasNext() {
        return this.t >= 0;
    }

    public abstract Object a(int index);

    @Override
    public final Object next() {
        final pl1 map = this.v;
        if (map.w != this.s) {
            throw new ConcurrentModificationException();
        } else if (!hasNext()) {
            throw new NoSuchElementException();
        } else {
            this.u = this.t;
            Object obj = a(this.t);
            int ni = this.t + 1;
            this.t = ni;
            // Valid indexes run below map.x; with x = 3 the third next() moves t to 3, then to -1.
            if (ni >= map.x) {
                this.t = -1;
            }
            return obj;
        }
    }

    @Override
    public final void remove() {
        final pl1 map = this.v;
        if (map.w != this.s) {
            throw new ConcurrentModificationException();
        }
        vj1.h("no calls to next() since the last call to remove()", this.u >= 0);
        // Raising s first keeps this iterator's own removal from tripping the check, if map.remove
        // raises w by the same 32.
        this.s += 32;
        map.remove(map.b()[this.u]);
        this.t--;
        this.u = -1;
    }
}
