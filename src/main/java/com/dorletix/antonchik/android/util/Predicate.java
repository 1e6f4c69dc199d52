package com.dorletix.antonchik.android.util;

public interface Predicate<T> {
    /**
     * Returns true when the item is accepted by this test.
     */
    boolean apply(T item);
}
