/*
 * Checks that setValue on an entry from a HashBiMap's entry set changes both the map and its
 * inverse, and that a value already held by another key is refused without changing the inverse.
 */
package egr.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HashBiMapTest {

    /** setValue on an entry of the entry set keeps the inverse in step and keeps values unique. */
    @Test
    void entrySetValueUpdatesInverse() {
        HashBiMap<String, Integer> map = new HashBiMap<>();
        map.put("a", 1);
        map.put("b", 2);
        for (Map.Entry<String, Integer> e : map.entrySet())
            if (e.getKey().equals("a"))
                assertEquals(1, e.setValue(3));
        assertEquals(Map.of("a", 3, "b", 2), map);
        assertEquals(Map.of(3, "a", 2, "b"), map.inverse());

        Map.Entry<String, Integer> a = map.entrySet().stream().filter(e -> e.getKey().equals("a")).findFirst().get();
        // 2 already belongs to "b", so the change is refused and the inverse below is unchanged.
        assertThrows(IllegalArgumentException.class, () -> a.setValue(2));
        assertEquals(Map.of(3, "a", 2, "b"), map.inverse());
    }
}
