/*
 * Checks that a filtered hash set built with "x" forbidden refuses it on add and drops it from
 * addAll, while keeping the other elements.
 */
package com.welbezo.common.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welbezo.common.util.collections.wrapper.FilteredCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class FilteredCollectionTest {

    @Test
    void forbiddenElementsAreKeptOut() {
        Collection<String> set = FilteredCollection.getFilteredHashSet(Arrays.asList("x"));

        assertFalse(set.add("x"));
        set.addAll(Arrays.asList("a", "x", "b"));

        // Copying into a plain HashSet makes the comparison independent of the wrapper's own
        // equals.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(set));
    }
}
