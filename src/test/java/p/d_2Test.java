package p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class d_2Test {
    @Test
    public void putGetRemoveAndReuseOfARemovedSlot() {
        d_2<String> map = new d_2<>();
        map.h(5, "five");
        map.h(1, "one");
        map.h(9, "nine");
        assertEquals("one", map.d(1));
        assertEquals("none", map.e(2, "none"));
        map.i(5);
        assertNull(map.d(5));
        // 4 goes where the removed 5 was, without moving the others.
        map.h(4, "four");
        assertEquals(4, map.e[1]);
        assertEquals("{1=one, 4=four, 9=nine}", map.toString());
        assertEquals(~2, map.f(8));
    }

    @Test
    public void compactsRemovedEntriesWhenFullThenGrows() {
        d_2<Integer> map = new d_2<>(4);
        for (int k = 0; k < 4; k++) {
            map.h(k * 10, k);
        }
        map.j(0);
        map.i(20);
        map.h(35, 35);
        assertEquals(4, map.e.length);
        assertEquals("{10=1, 30=3, 35=35}", map.toString());
        for (int k = 40; k < 45; k++) {
            map.h(k, k);
        }
        assertEquals(8, map.k());
        assertEquals(44, map.g(7));
        assertEquals(Integer.valueOf(35), map.l(2));
    }

    @Test
    public void cloneCopiesTheArraysAndToStringNamesItself() {
        d_2<Object> map = new d_2<>(0);
        map.h(1, "one");
        d_2<Object> copy = map.clone();
        copy.h(2, "two");
        copy.i(1);
        map.h(3, map);
        assertEquals("{1=one, 3=(this Map)}", map.toString());
        assertEquals("{2=two}", copy.toString());
    }
}
