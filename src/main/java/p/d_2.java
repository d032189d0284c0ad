package p;

/**
 * Keys in e stay ascending in slots 0..g-1, and f holds each key's value in the same slot. d is
 * true while some f slot holds h.
 */
public class d_2<E> implements Cloneable {
    // Marker stored in place of removed values until the arrays are compacted.
    public static final Object h = new Object();
    public int g;
    public boolean d = false;
    public long[] e;
    public Object[] f;

    public d_2() {
        this(10);
    }

    public d_2(int i) {
        if (i == 0) {
            e = c_2.b;
            this.f = c_2.c;
        } else {
            int f = c_2.f(i);
            e = new long[f];
            this.f = new Object[f];
        }
    }

    /**
     * Only values are nulled. Stale keys stay in e, but they fall outside 0..g-1.
     */
    public void a() {
        int g = this.g;
        Object[] f = this.f;
        for (int i = 0; i < g; i++) {
            f[i] = null;
        }
        this.g = 0;
        d = false;
    }

    @Override
    public d_2<E> clone() {
        try {
            // Key and value arrays are copied, but the value objects themselves are shared.
            d_2 d_ = (d_2) super.clone();
            d_.e = (long[]) this.e.clone();
            d_.f = (Object[]) f.clone();
            return d_;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // Compacts the arrays by dropping entries marked as removed.
    public final void c() {
        int g = this.g;
        long[] e = this.e;
        Object[] f = this.f;
        int i = 0;
        // Stable pass: surviving entries keep their order, so keys stay sorted.
        for (int i1 = 0; i1 < g; i1++) {
            Object o = f[i1];
            if (o != h) {
                if (i1 != i) {
                    e[i] = e[i1];
                    f[i] = o;
                    f[i1] = null;
                }
                i++;
            }
        }
        d = false;
        this.g = i;
    }

    public E d(long l) {
        return e(l, null);
    }

    public E e(long l, E o) {
        // A non-negative result is the slot of l. Lookup works with markers in place, so no
        // compaction is needed here.
        int b = c_2.b(e, g, l);
        if (b >= 0) {
            Object o1 = f[b];
            if (o1 != h) {
                return (E) o1;
            }
        }
        return o;
    }

    public int f(long l) {
        if (d) {
            c();
        }
        return c_2.b(e, g, l);
    }

    /**
     * The index counts live entries only, because markers are compacted away first.
     */
    public long g(int i) {
        if (d) {
            c();
        }
        return e[i];
    }

    public void h(long l, E o) {
        int b = c_2.b(this.e, this.g, l);
        if (b >= 0) {
            this.f[b] = o;
        } else {
            // A negative result is the complement of the insertion slot, e.g. -3 gives slot 2.
            int i = ~b;
            int g = this.g;
            if (i < g) {
                Object[] f = this.f;
                // Reusing a removed slot keeps keys sorted: the key there is larger than l, and
                // the one before it is smaller.
                if (f[i] == h) {
                    this.e[i] = l;
                    f[i] = o;
                    return;
                }
            }
            // Compaction waits until the arrays are full. It moves entries, so the insertion slot
            // has to be searched again.
            if (d && g >= this.e.length) {
                c();
                i = ~c_2.b(this.e, this.g, l);
            }
            int g1 = this.g;
            if (g1 >= this.e.length) {
                // Sized for one more entry than currently held.
                g1++;
                int f = c_2.f(g1);
                long[] ls = new long[f];
                Object[] os = new Object[f];
                long[] e = this.e;
                System.arraycopy(e, 0, ls, 0, e.length);
                Object[] f1 = this.f;
                System.arraycopy(f1, 0, os, 0, f1.length);
                this.e = ls;
                this.f = os;
            }
            int g2 = this.g;
            // Shifts the tail right by one to open slot i.
            if (g2 - i != 0) {
                long[] e = this.e;
                int i1 = i + 1;
                System.arraycopy(e, i, e, i1, g2 - i);
                Object[] f = this.f;
                System.arraycopy(f, i, f, i1, this.g - i);
            }
            this.e[i] = l;
            this.f[i] = o;
            this.g++;
        }
    }

    public void i(long l) {
        int b = c_2.b(e, g, l);
        if (b >= 0) {
            Object[] f = this.f;
            Object o = f[b];
            Object h = d_2.h;
            if (o != h) {
                f[b] = h;
                d = true;
            }
        }
    }

    /**
     * Takes a raw slot index without compacting first, unlike g and l.
     */
    public void j(int i) {
        Object[] f = this.f;
        Object o = f[i];
        Object h = d_2.h;
        if (o != h) {
            f[i] = h;
            d = true;
        }
    }

    public int k() {
        if (d) {
            c();
        }
        return g;
    }

    public E l(int i) {
        if (d) {
            c();
        }
        return (E) f[i];
    }

    @Override
    public String toString() {
        // k() compacts first, so the loop below never meets a marker.
        if (k() <= 0) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder(g * 28);
        builder.append('{');
        for (int i = 0; i < g; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(g(i));
            builder.append('=');
            E o = l(i);
            // Prevents endless recursion when the map contains itself.
            if (o != this) {
                builder.append(o);
            } else {
                builder.append("(this Map)");
            }
        }
        return builder.append('}').toString();
    }
}
