// Stand-in for an ad SDK internal insertion-ordered map: keys and values in two arrays, w counts changes by 32, x is the size.
package com.google.android.gms.internal.ads;

import java.util.Arrays;
import java.util.Objects;

public class pl1 {
    // Modification count: grows by 32 on each put of a new key and each remove of a present key.
    public int w;
    // Number of entries.
    public int x;
    private Object[] keys = new Object[4];
    private Object[] values = new Object[4];

    public boolean isEmpty() {
        return this.x == 0;
    }

    // Keys in insertion order; slots at index x and beyond are unused.
    public Object[] b() {
        return this.keys;
    }

    // Values, index-aligned with b().
    public Object[] c() {
        return this.values;
    }

    private int indexOf(Object key) {
        for (int i = 0; i < this.x; i++) {
            if (Objects.equals(this.keys[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public Object get(Object key) {
        int i = indexOf(key);
        return i < 0 ? null : this.values[i];
    }

    public Object put(Object key, Object value) {
        int i = indexOf(key);
        if (i >= 0) {
            Object old = this.values[i];
            this.values[i] = value;
            return old;
        }
        if (this.x == this.keys.length) {
            this.keys = Arrays.copyOf(this.keys, this.x * 2);
            this.values = Arrays.copyOf(this.values, this.x * 2);
        }
        this.keys[this.x] = key;
        this.values[this.x] = value;
        this.x++;
        this.w += 32;
        return null;
    }

    // Later entries move down one place.
    public Object remove(Object key) {
        int i = indexOf(key);
        if (i < 0) {
            return null;
        }
        Object old = this.values[i];
        int tail = this.x - i - 1;
        System.arraycopy(this.keys, i + 1, this.keys, i, tail);
        System.arraycopy(this.values, i + 1, this.values, i, tail);
        this.x--;
        this.keys[this.x] = null;
        this.values[this.x] = null;
        this.w += 32;
        return old;
    }
}
