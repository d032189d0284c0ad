/*
 * Maps long keys to values in two parallel arrays kept sorted by key, so every lookup is a binary
 * search. Removal only marks a slot with DELETED. gc() later compacts the live entries to the
 * front, and size, keyAt, valueAt, indexOfKey and toString run it first whenever garbage is set.
 * put reuses a marked slot when the key lands on it; otherwise it shifts the tail, and when full
 * it grows the arrays to the next power-of-two size.
 */
package p;

import static p.ContainerHelpers.*;

/**
 * Keys in e stay ascending in slots 0..g-1, and f holds each key's value in the same slot.
 * garbage is true while some f slot holds DELETED.
 */
public class LongSparseArray<E> implements Cloneable {
    // Marker stored in place of removed values until the arrays are compacted.
    public static final Object DELETED = new Object();
    /**
     * Count of occupied slots, DELETED ones included; slots at or past it are unused.
     */
    public int g;
    public boolean garbage;
    public long[] e;
    public Object[] f;

    /**
     * The default capacity of 10 rounds up to 16 slots.
     */
    public LongSparseArray() {
        this(10);
    }

    public LongSparseArray(int i) {
        // Zero capacity shares the empty arrays, and the first put grows them to 4 slots, since
        // idealLongArraySize(1) is 4.
        if (i == 0) {
            e = EMPTY_LONGS;
            this.f = EMPTY_OBJECTS;
        } else {
            int f = idealLongArraySize(i);
            e = new long[f];
            this.f = new Object[f];
        }
    }

    /**
     * Only values are nulled. Stale keys stay in e, but they fall outside 0..g-1.
     */
    public void clear() {
        // Markers in the first g slots are nulled as well, which is why garbage can be reset
        // afterwards.
        int g = this.g;
        Object[] f = this.f;
        for (int i = 0; i < g; i++) {
            f[i] = null;
        }
        this.g = 0;
        garbage = false;
    }

    @Override
    public LongSparseArray<E> clone() {
        try {
            // Key and value arrays are copied, but the value objects themselves are shared.
            LongSparseArray<E> copy = (LongSparseArray<E>) super.clone();
            copy.e = this.e.clone();
            copy.f = f.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // Compacts the arrays by dropping entries marked as removed.
    public final void gc() {
        int g = this.g;
        long[] e = this.e;
        Object[] f = this.f;
        // i is the next write slot. It never passes i1, so a move only copies an entry leftward
        // into a slot that has already been read.
        int i = 0;
        // Stable pass: surviving entries keep their order, so keys stay sorted.
        for (int i1 = 0; i1 < g; i1++) {
            Object o = f[i1];
            if (o != DELETED) {
                if (i1 != i) {
                    e[i] = e[i1];
                    f[i] = o;
                    // The source slot is nulled so the value is not held twice. Example: f = [A,
                    // DELETED, B]: A stays, B moves to slot 1, slot 2 is nulled, and g becomes 2.
                    f[i1] = null;
                }
                i++;
            }
        }
        garbage = false;
        this.g = i;
    }

    public E get(long l) {
        return get(l, null);
    }

    public E get(long l, E o) {
        // A non-negative result is the slot of l. Lookup works with markers in place, so no
        // compaction is needed here.
        int b = binarySearch(e, g, l);
        if (b >= 0) {
            Object o1 = f[b];
            if (o1 != DELETED) {
                return (E) o1;
            }
        }
        // Missing keys and removed keys both return the caller's default. A stored null comes back
        // as null, not as the default.
        return o;
    }

    public int indexOfKey(long l) {
        if (garbage) {
            gc();
        }
        // Because gc ran first, a non-negative result is a live index that keyAt and valueAt
        // accept.
        return binarySearch(e, g, l);
    }

    /**
     * The index counts live entries only, because markers are compacted away first.
     */
    public long keyAt(int i) {
        if (garbage) {
            gc();
        }
        return e[i];
    }

    public void put(long l, E o) {
        // The search runs with markers in place, so a removed key is found at its old slot and
        // simply overwritten.
        int b = binarySearch(this.e, this.g, l);
        if (b >= 0) {
            // Overwriting a DELETED slot revives the key. garbage stays set, and the next gc
            // simply keeps this entry.
            this.f[b] = o;
        } else {
            // A negative result is the complement of the insertion slot, e.g. -3 gives slot 2.
            int i = ~b;
            int g = this.g;
            if (i < g) {
                Object[] f = this.f;
                // Reusing a removed slot keeps keys sorted: the key there is larger than l, and
                // the one before it is smaller.
                if (f[i] == DELETED) {
                    this.e[i] = l;
                    f[i] = o;
                    return;
                }
            }
            // Compaction waits until the arrays are full. It moves entries, so the insertion slot
            // has to be searched again.
            if (garbage && g >= this.e.length) {
                // Example: 16 slots, all occupied, one of them marked: gc lowers g to 15, and the
                // entry then fits without growing.
                gc();
                i = ~binarySearch(this.e, this.g, l);
            }
            // Re-read because gc may have lowered g.
            int g1 = this.g;
            if (g1 >= this.e.length) {
                // Sized for one more entry than currently held.
                g1++;
                // Example: 16 full slots give a need of 17, which rounds to 32.
                int f = idealLongArraySize(g1);
                long[] ls = new long[f];
                Object[] os = new Object[f];
                long[] e = this.e;
                // The whole old arrays are copied; slots past g carry only stale data.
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
            // Example: keys [10, 30], put 20: the search gives -2, so slot 1; 30 shifts to slot 2,
            // and 20 lands in slot 1.
            this.e[i] = l;
            this.f[i] = o;
            this.g++;
        }
    }

    public void remove(long l) {
        int b = binarySearch(e, g, l);
        if (b >= 0) {
            Object[] f = this.f;
            Object o = f[b];
            if (o != DELETED) {
                // An absent key or an already marked slot leaves everything unchanged, so a second
                // remove changes nothing.
                f[b] = DELETED;
                garbage = true;
            }
        }
    }

    /**
     * Takes a raw slot index without compacting first, unlike keyAt and valueAt.
     */
    public void removeAt(int i) {
        Object[] f = this.f;
        Object o = f[i];
        // An index that is already marked changes nothing.
        if (o != DELETED) {
            f[i] = DELETED;
            garbage = true;
        }
    }

    public int size() {
        // Compacting here makes the count exclude removed entries.
        if (garbage) {
            gc();
        }
        return g;
    }

    public E valueAt(int i) {
        if (garbage) {
            gc();
        }
        return (E) f[i];
    }

    @Override
    public String toString() {
        // size() compacts first, so the loop below never meets a marker.
        if (size() <= 0) {
            return "{}";
        }
        // Starts with 28 characters per entry; StringBuilder grows past that when needed. Example:
        // keys 1 and 5 holding a and b give {1=a, 5=b}.
        StringBuilder builder = new StringBuilder(g * 28);
        builder.append('{');
        for (int i = 0; i < g; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(keyAt(i));
            builder.append('=');
            E o = valueAt(i);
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
