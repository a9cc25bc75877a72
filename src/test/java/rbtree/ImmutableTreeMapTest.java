/*
 * Checks ImmutableTreeMap built three ways: from an unordered map, by chains of put and remove,
 * and from a list whose values are looked up by an extracted key. Order always comes from the
 * comparator passed in. keys() reads a map back through its entry iterator, so each test compares
 * in-order iteration with the expected keys as well as checking single lookups.
 */
package rbtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImmutableTreeMapTest {

    private static final Comparator<Integer> ORDER = Comparator.naturalOrder();

    /**
     * Collects keys in iteration order, the order every assertion compares against.
     */
    private static List<Integer> keys(SortedMapBase<Integer, String> map) {
        List<Integer> keys = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : map) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    @Test
    public void mapBuiltFromAMapFindsEveryKeyInOrder() {
        // Every size up to 40 takes the builder through each mix of black and red runs.
        for (int size = 0; size <= 40; size++) {
            Map<Integer, String> source = new HashMap<>();
            List<Integer> expected = new ArrayList<>();
            for (int k = 0; k < size; k++) {
                // Keys are multiples of 3, so k * 3 + 1 is never present and tests a failed lookup
                // between two present keys.
                source.put(k * 3, "v" + k);
                expected.add(k * 3);
            }
            // The source's iteration order is unsorted, so the in-order key check below rests on
            // the builder's own ordering by ORDER.
            ImmutableTreeMap<Integer, String> map = ImmutableTreeMap.fromMap(source, ORDER);

            assertEquals(size, map.size());
            assertEquals(expected, keys(map));
            for (int k = 0; k < size; k++) {
                assertEquals("v" + k, map.get(k * 3));
                assertFalse(map.containsKey(k * 3 + 1));
            }
        }
    }

    @Test
    public void putAndRemoveReturnNewMapsAndLeaveTheOldOne() {
        SortedMapBase<Integer, String> empty = ImmutableTreeMap.fromMap(new HashMap<>(), ORDER);
        SortedMapBase<Integer, String> map = empty;
        // Each put returns a new map that replaces map, while empty is never reassigned.
        for (int k : new int[]{5, 1, 9, 3, 7, 2, 8, 4, 6, 0}) {
            map = map.put(k, "v" + k);
        }
        // Removing the absent key 42 does not fail; changed replaces 4's value and drops 5 and 0
        // while map keeps all ten entries.
        SortedMapBase<Integer, String> changed = map.put(4, "four").remove(5).remove(0).remove(42);

        assertTrue(empty.isEmpty());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), keys(map));
        assertEquals("v4", map.get(4));
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 7, 8, 9), keys(changed));
        assertEquals("four", changed.get(4));
        assertNull(changed.get(5));
        // Removing a key that is not present returns the same instance.
        assertSame(changed, changed.remove(5));
        for (int k = 0; k < 10; k++) {
            // Removing in ascending order down to empty checks the size after every step, 9 - k
            // after removing k.
            map = map.remove(k);
            assertEquals(9 - k, map.size());
            assertFalse(map.containsKey(k));
        }
        assertTrue(map.isEmpty());
    }

    @Test
    public void sortedListBuildLooksValuesUpByExtractedKeyAndTraversesInOrder() {
        Map<String, Integer> lengths = Map.of("ccc", 3, "a", 1, "bb", 2);

        // Each list element is its own key, and its value is looked up in lengths by that key.
        ImmutableTreeMap<String, Integer> map = ImmutableTreeMap.fromSortedList(
                new ArrayList<>(List.of("a", "ccc", "bb")), lengths, w -> w, Comparator.reverseOrder());

        StringBuilder visited = new StringBuilder();
        // traverse visits entries in comparator order, so reverse order gives ccc, bb, a whatever
        // the list's order.
        map.traverse((key, value) -> visited.append(key).append(value));
        assertEquals("ccc3bb2a1", visited.toString());
    }
}
