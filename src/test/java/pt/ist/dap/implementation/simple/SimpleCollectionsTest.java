/*
 * Checks three collections. SimpleList keeps insertion order and positional access, SimpleQueue
 * hands out its least element first, and SimpleSet stays sorted and rejects duplicates.
 */
package pt.ist.dap.implementation.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SimpleCollectionsTest {

    @Test
    public void listKeepsOrderAndIndexes() {
        SimpleList<String> list = new SimpleList<String>(Arrays.asList("a", "c"));
        // Inserting at index 1 shifts "c" right. The list becomes a, b, c, and the add then
        // appends a second "a".
        list.add(1, "b");
        list.add("a");
        assertEquals(Arrays.asList("a", "b", "c", "a"), list.subList(0, 4));
        // "a" sits at both 0 and 3, and lastIndexOf must report the later one.
        assertEquals(3, list.lastIndexOf("a"));
        assertEquals("b", list.remove(1));
        assertEquals(3, list.size());
    }

    @Test
    public void queueHandsOutInPriorityOrder() {
        SimpleQueue<Integer> queue = new SimpleQueue<Integer>(Arrays.asList(5, 1, 3));
        // From 5, 1, 3 plus 2, poll returns 1, leaving 2 at the head and three elements.
        queue.offer(2);
        assertEquals(Integer.valueOf(1), queue.poll());
        assertEquals(Integer.valueOf(2), queue.peek());
        assertEquals(3, queue.size());
    }

    @Test
    public void setIsSortedWithoutDuplicates() {
        SimpleSet<String> set = new SimpleSet<String>();
        assertTrue(set.add("b"));
        assertTrue(set.add("a"));
        // A duplicate add returns false and leaves the set at two elements.
        assertFalse(set.add("b"));
        assertEquals("[a, b]", Arrays.toString(set.toArray()));
        assertTrue(set.remove("a"));
        assertFalse(set.contains("a"));
    }
}
