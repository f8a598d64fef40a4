/*
 * Two collection helpers: filtering into a new list, and equality that ignores order.
 */
package com.dalrodex.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public interface Predicate<T> {
        boolean accept(T item);
    }

    /** The items of {@code items} that the predicate accepts, in their order. */
    public static <T> List<T> where(Collection<T> items, Predicate<T> predicate) {
        // A new list, so later changes to items do not reach it.
        List<T> result = new ArrayList<T>();
        for (T item : items) {
            if (predicate.accept(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** True when both are null, or both hold the same elements in any order. */
    public static boolean collectionsEqual(Collection<?> first, Collection<?> second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Counts are not compared: [a, a, b] and [a, b, b] have equal sizes and each contains the
        // other, so they are equal here.
        return first.size() == second.size() && first.containsAll(second) && second.containsAll(first);
    }
}
