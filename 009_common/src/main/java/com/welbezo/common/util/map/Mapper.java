package com.welbezo.common.util.map;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collection;

/**
 * Provide kv mapping implementation with key from method and value from passing in variable
 *
 * @param <K> key
 * @param <T> value class
 */
public abstract class Mapper<K, T> {

    /**
     * Groups candidates by getKey, keeping input order within each key's list. Equal keys share
     * one list, duplicates are kept, and null keys and values are allowed by the multimap.
     */
    public final ListMultimap<K, T> map(Collection<? extends T> candidates) {
        ListMultimap<K, T> multimap = ArrayListMultimap.create();
        for (T candidate : candidates) {
            K key = getKey(candidate);
            multimap.put(key, candidate);
        }
        return multimap;
    }

    public abstract K getKey(T candidate);

}
