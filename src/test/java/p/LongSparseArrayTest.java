/*
 * Tests p.LongSparseArray, a map from long keys to values kept in sorted arrays, through its
 * public calls and its key array e. A removed entry leaves its slot marked, so a later put that
 * lands at that position reuses it. A full array is compacted before it is grown.
 */
package p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LongSparseArrayTest {
    @Test
    public void putGetRemoveAndReuseOfARemovedSlot() {
        LongSparseArray<String> map = new LongSparseArray<>();
        map.put(5, "five");
        map.put(1, "one");
        map.put(9, "nine");
        assertEquals("one", map.get(1));
        assertEquals("none", map.get(2, "none"));
        map.remove(5);
        assertNull(map.get(5));
        // 4 goes where the removed 5 was, without moving the others.
        map.put(4, "four");
        // e is the key array; after 1, 5 and 9 were put, index 1 held 5.
        assertEquals(4, map.e[1]);
        assertEquals("{1=one, 4=four, 9=nine}", map.toString());
        // 8 is absent and would be inserted at index 2, so the result is ~2.
        assertEquals(~2, map.indexOfKey(8));
    }

    @Test
    public void compactsRemovedEntriesWhenFullThenGrows() {
        LongSparseArray<Integer> map = new LongSparseArray<>(4);
        for (int k = 0; k < 4; k++) {
            map.put(k * 10, k);
        }
        map.removeAt(0);
        map.remove(20);
        // Capacity 4 is full but two slots are removed, so putting 35 compacts instead of growing
        // and the length stays 4.
        map.put(35, 35);
        assertEquals(4, map.e.length);
        assertEquals("{10=1, 30=3, 35=35}", map.toString());
        for (int k = 40; k < 45; k++) {
            map.put(k, k);
        }
        // Keys 10, 30 and 35 plus 40 to 44 make 8 entries, the last being 44.
        assertEquals(8, map.size());
        assertEquals(44, map.keyAt(7));
        assertEquals(Integer.valueOf(35), map.valueAt(2));
    }

    @Test
    public void cloneCopiesTheArraysAndToStringNamesItself() {
        LongSparseArray<Object> map = new LongSparseArray<>(0);
        map.put(1, "one");
        LongSparseArray<Object> copy = map.clone();
        copy.put(2, "two");
        copy.remove(1);
        // A map stored inside itself prints as "(this Map)" instead of recursing.
        map.put(3, map);
        assertEquals("{1=one, 3=(this Map)}", map.toString());
        assertEquals("{2=two}", copy.toString());
    }
}
