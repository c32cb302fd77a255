/*
 * Tests CollectionToArray.toArray in both forms, the plain one and the one filling a given array.
 * The sized helper builds collections whose size() disagrees with their iterator, and the expected
 * arrays show that each result holds exactly what the iterator yields.
 */
package runtime.jvm.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CollectionToArrayTest {

    /** A collection whose size says one thing while its iterator yields the given elements. */
    private static <T> AbstractCollection<T> sized(int size, List<T> elements) {
        return new AbstractCollection<T>() {
            @Override
            public Iterator<T> iterator() {
                return elements.iterator();
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Test
    public void toArrayCopiesWhatTheIteratorYields() {
        assertEquals(0, CollectionToArray.toArray(Collections.emptyList()).length);
        // A claimed size of 2 with an empty iterator still gives a zero-length array.
        assertEquals(0, CollectionToArray.toArray(sized(2, Collections.emptyList())).length);
        assertArrayEquals(new Object[] {"a", "b", "c"}, CollectionToArray.toArray(Arrays.asList("a", "b", "c")));
        assertArrayEquals(new Object[] {"a", "b"}, CollectionToArray.toArray(sized(5, Arrays.asList("a", "b"))));
        // Five elements fit in the result even though size() reports 2.
        assertArrayEquals(new Object[] {1, 2, 3, 4, 5}, CollectionToArray.toArray(sized(2, Arrays.asList(1, 2, 3, 4, 5))));
    }

    @Test
    public void toArrayIntoAGivenArray() {
        String[] large = {"x", "x", "x", "x"};
        assertSame(large, CollectionToArray.toArray(Arrays.asList("a", "b"), large));
        // When the array is large enough it is returned itself, one null is written right after
        // the copied elements, and the rest keeps its "x".
        assertArrayEquals(new String[] {"a", "b", null, "x"}, large);

        String[] small = new String[1];
        Object[] grown = CollectionToArray.toArray(Arrays.asList("a", "b", "c"), small);
        // A too-small array yields a new array of the same runtime type, String[], and the given
        // array stays untouched.
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new String[] {"a", "b", "c"}, grown);
        assertNull(small[0]);

        String[] forEmpty = {"x", "x"};
        assertSame(forEmpty, CollectionToArray.toArray(Collections.<String>emptyList(), forEmpty));
        // An empty collection still writes the null marker at index 0.
        assertArrayEquals(new String[] {null, "x"}, forEmpty);

        assertArrayEquals(new String[] {"a"}, CollectionToArray.toArray(sized(3, Arrays.asList("a")), new String[0]));
        assertArrayEquals(new String[] {"a", "b", "c"}, CollectionToArray.toArray(sized(1, Arrays.asList("a", "b", "c")), new String[0]));
    }

    @Test(expected = NullPointerException.class)
    public void toArrayRejectsANullArray() {
        // A null target array is rejected with NullPointerException even for an empty collection.
        CollectionToArray.toArray(Collections.emptyList(), null);
    }
}
