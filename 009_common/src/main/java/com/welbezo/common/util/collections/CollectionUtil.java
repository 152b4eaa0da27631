/*
 * Static helpers over Java and Guava collections: intersection, union and difference built into
 * tree or hash sets, null-tolerant wrappers that treat a null collection or map as empty, map
 * inversion, size-capped string forms, and small builders for concurrent sets, key-value maps and
 * list batches. The public intersection and union methods differ only in the set they create and
 * share fillIntersection and fillUnion, so tree results come out sorted and hash results
 * unordered. No state is kept between calls.
 */
package com.welbezo.common.util.collections;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.welbezo.common.util.LangUtil;
import com.welbezo.common.util.string.StringUtil;

import gnu.trove.TIntCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionUtil {

	/**
	 * Keeps each element of col1 that col2 contains, so the cost rests on col2.contains;
	 * duplicates in col1 collapse because the result is a TreeSet, which also yields natural
	 * order.
	 */
	public static <T extends Comparable<T>> Set<T> getTreeIntersection(Collection<T> col1, Collection<T> col2) {
		Set<T> result = Sets.newTreeSet();
		for (T t : col1) {
			if (col2.contains(t)) {
				result.add(t);
			}
		}
		return result;
	}
	
	public static <T extends Comparable<T>> Set<T> getTreeIntersection(List<? extends Collection<T>> allCollections) {
		Set<T> result = Sets.newTreeSet();
		fillIntersection(result, allCollections);
		return result;
	}
	
	public static <T> Set<T> getHashIntersection(List<? extends Collection<T>> allCollections) {
		Set<T> result = Sets.newHashSet();
		fillIntersection(result, allCollections);
		return result;
	}
	
	/**
	 * An empty list adds nothing and a single collection is copied whole. Otherwise each element
	 * of the first collection is kept only if every later collection contains it, stopping at the
	 * first miss; e.g. [1,2,3], [2,3], [3,4] gives {3}.
	 */
	private static <T> void fillIntersection(Collection<T> intersection, List<? extends Collection<T>> allCollections) {
		if (allCollections.size() == 1) {
			intersection.addAll(allCollections.get(0));
		} else if (allCollections.size() >= 2) {
			Collection<T> firstCollection = allCollections.get(0);
			for (T firstCollectionObj : firstCollection) {
				boolean common = true;
				for (int i=1; i<allCollections.size(); i++) {
					common = allCollections.get(i).contains(firstCollectionObj);
					if (!common) break;
				}
				if (common) intersection.add(firstCollectionObj);
			}
		}
	}
	
	public static <T extends Comparable<T>> Set<T> getTreeUnion(Collection<? extends Collection<T>> allCollections) {
		Set<T> result = Sets.newTreeSet();
		fillUnion(result, allCollections);
		return result;
	}
	
	public static <T> Set<T> getHashUnion(Collection<? extends Collection<T>> allCollections) {
		Set<T> result = Sets.newHashSet();
		fillUnion(result, allCollections);
		return result;
	}
	
	/**
	 * Adds every collection in turn and lets the target set drop duplicates, so [1,2] and [2,3]
	 * give {1,2,3}.
	 */
	private static <T> void fillUnion(Collection<T> union, Collection<? extends Collection<T>> allCollections) {
		for (Collection<T> curCollection : allCollections) {
			union.addAll(curCollection);
		}
	}
	
	/**
	 * Mind the argument order: the result is b minus a, e.g. a=[1,2], b=[2,3] gives {3}. b is
	 * copied first, so neither argument changes.
	 */
	public static <T> Set<T> getHashRelativeComplement(Collection<T> a, Collection<T> b) {
		Set<T> result = Sets.newHashSet(b);
		result.removeAll(a);
		return result;
	}
	
	public static <T> Set<T> universalSet() {
		return new UniversalSet<T>();
	}
	
	public static <K,V> ConcurrentHashMap<K,V> newConcurrentHashMap() {
		return new ConcurrentHashMap<K,V>();
	}
	
	public static <K> Set<K> newConcurrentHashSet() {
		return Collections.newSetFromMap(new ConcurrentHashMap<K,Boolean>());
	}
	
	/**
	 * Items pass through a HashMap before the concurrent map is built, so duplicates collapse to
	 * one key; ConcurrentHashMap rejects null keys, so a null item makes this throw
	 * NullPointerException.
	 */
	public static <K> Set<K> newConcurrentHashSet(Iterable<? extends K> items) {
		Map<K,Boolean> itemsMap = Maps.newHashMap();
		for (K item : items) {
			itemsMap.put(item, Boolean.TRUE);
		}
		return Collections.newSetFromMap(new ConcurrentHashMap<K,Boolean>(itemsMap));
	}
	
	/**
	 * The unmodifiable wrappers here are read-only views, so later changes to the argument still
	 * show through; only null is replaced, by a shared empty collection.
	 */
	public static <T> Collection<T> safeImmutableCollection(Collection<T> collection) {
		if (collection == null) return Collections.emptySet();
		return Collections.unmodifiableCollection(collection);
	}
	
	public static <T> List<T> safeImmutableList(List<T> list) {
		if (list == null) return Collections.emptyList();
		return Collections.unmodifiableList(list);
	}
	
	public static <T> Set<T> safeImmutableSet(Set<T> set) {
		if (set == null) return Collections.emptySet();
		return Collections.unmodifiableSet(set);
	}
	
	public static <K,V> Map<K,V> safeImmutableMap(Map<K,V> map) {
		if (map == null) return Collections.emptyMap();
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * Returns the same instance when non-null, so callers may still modify it; only null becomes
	 * an empty list.
	 */
	public static <T> Collection<T> safeCollection(Collection<T> col) {
		if (col == null) return Collections.emptyList();
		return col;
	}
	
	/**
	 * A null item is skipped and reported as false; the target collection itself must not be null.
	 */
	public static <T> boolean safeAdd(Collection<? super T> collection, T item) {
		return (item != null) && collection.add(item);
	}
	
	public static <T> boolean safeAddAll(Collection<? super T> collection, Collection<? extends T> items) {
		return (items != null) && collection.addAll(items);
	}
	
	public static <T> boolean safeRemoveAll(Collection<? super T> collection, Collection<? extends T> items) {
		return (items != null) && collection.removeAll(items);
	}
	
	public static <T> boolean safeIsEmpty(Collection<T> collection) {
		return (collection == null) || collection.isEmpty();
	}
	
	public static <K,V> boolean safeIsEmpty(Map<K,V> map) {
		return (map == null) || map.isEmpty();
	}
	
	public static <K,V> boolean safeIsEmpty(Multimap<K,V> map) {
		return (map == null) || map.isEmpty();
	}
	
	public static <T> boolean safeIsEmpty(Iterable<T> iterable) {
		return (iterable == null) || Iterables.isEmpty(iterable);
	}
	
	public static <T> boolean safeContains(Collection<T> collection, T item) {
		return (collection != null) && collection.contains(item);
	}
	
	public static <K,V> boolean safeContainsKey(Map<K,V> map, K key) {
		return (map != null) && map.containsKey(key);
	}
	
	public static <T> boolean safeIsEmpty(T[] arr) {
		return (arr == null) || (arr.length == 0);
	}
	
	public static <T> int safeSize(Collection<T> collection) {
		if (collection != null) {
			return collection.size();
		}
		return 0;
	}
	
	public static <K,V> int safeSize(Map<K,V> map) {
		if (map != null) {
			return map.size();
		}
		return 0;
	}
	
	public static <K,V> List<Pair<K,V>> toPairList(Map<? extends K,? extends V> map) {
		List<Pair<K,V>> result = Lists.newArrayListWithCapacity(map.size());
		for (Map.Entry<? extends K,? extends V> entry : map.entrySet()) {
			result.add(Pair.of(entry.getKey(), entry.getValue()));
		}
		return result;
	}
	
	public static <T> Set<T> asSet(T[] arr) {
		Set<T> result = Sets.newHashSet();
		for (T x : arr) {
			result.add(x);
		}
		return result;
	}
	
	/**
	 * Returns true as soon as one candidate is in the collection, not only when all are; empty
	 * candidates give false.
	 */
	public static boolean containsSubset(Collection<?> collection, Collection<?> candidates) {
		for (Object candidate : candidates) {
			if (collection.contains(candidate)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean containsAny(Collection<?> collection, Object ... candidates) {
		for (Object candidate : candidates) {
			if (collection.contains(candidate)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Values become keys and keys sharing a value gather under it, e.g. {a=1, b=1, c=2} gives
	 * 1=[a,b], 2=[c].
	 */
	public static <K,V> Multimap<V,K> invert(Map<? extends K,? extends V> map) {
		Multimap<V,K> result = HashMultimap.create();
		for (Map.Entry<? extends K,? extends V> entry : map.entrySet()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}
	
	public static <K,V> Multimap<V,K> invert(Multimap<? extends K,? extends V> map) {
		Multimap<V,K> result = HashMultimap.create();
		for (Map.Entry<? extends K,? extends V> entry : map.entries()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}
	
	/**
	 * Each value maps to one key; where several keys share a value, the one seen last in iteration
	 * order wins and the others are lost.
	 */
	public static <K,V> Map<V,K> invertUnique(Map<? extends K,? extends V> map) {
		Map<V,K> result = Maps.newHashMap();
		for (Map.Entry<? extends K,? extends V> entry : map.entrySet()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}
	
	public static <K,V> Map<V,K> invertUnique(Multimap<? extends K,? extends V> map) {
		Map<V,K> result = Maps.newHashMap();
		for (Map.Entry<? extends K,? extends V> entry : map.entries()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}
	
	/**
	 * A key whose value is null counts as absent and never appears in the result.
	 */
	public static <K,V> Map<K,V> getAllPresent(Map<K,V> map, Collection<K> keys) {
		Map<K,V> result = Maps.newHashMap();
		for (K key : keys) {
			V value = map.get(key);
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}
	
	/**
	 * The fallback text is built even when the map fits, taking the first value in iteration
	 * order. E.g. 5 entries with sizeLimit 3 give "[too many: 5] (first item: x)", while 3 entries
	 * give map.toString().
	 */
	public static <K,V> String toLimitedString(Map<K,V> map, int sizeLimit) {
		String firstItemAsString = "";
		if (map.size() > 0) {
			Object firstItem = map.values().iterator().next();
			if (firstItem != null) {
				firstItemAsString = firstItem.toString();
			} else {
				firstItemAsString = "null";
			}
		}
		
		return toLimitedString(map, sizeLimit, "[too many: " + map.size() + "] (first item: " + firstItemAsString + ")");
	}
	
	public static <K,V> String toLimitedString(Map<K,V> map, int sizeLimit, String defaultValue) {
		if (map.size() > sizeLimit) {
			return defaultValue;
		} else {
			return map.toString();
		}
	}
	
	public static <T> String toLimitedString(Collection<T> collection, int sizeLimit) {
		String firstItemAsString = "";
		if (collection.size() > 0) {
			Object firstItem = collection.iterator().next();
			if (firstItem != null) {
				firstItemAsString = firstItem.toString();
			} else {
				firstItemAsString = "null";
			}
		}
		
		return toLimitedString(collection, sizeLimit, "[too many: " + collection.size() + "] (first item: " + firstItemAsString + ")");
	}
	
	public static <T> String toLimitedString(Collection<T> collection, int sizeLimit, String defaultValue) {
		if (collection.size() > sizeLimit) {
			return defaultValue;
		} else {
			return collection.toString();
		}
	}
	
	public static <T> String toLimitedString(TIntCollection collection, int sizeLimit) {
		return toLimitedString(collection, sizeLimit, "[too many]");
	}
	
	public static <T> String toLimitedString(TIntCollection collection, int sizeLimit, String defaultValue) {
		if (collection.size() > sizeLimit) {
			return defaultValue;
		} else {
			return collection.toString();
		}
	}
	
	/**
	 * A null or empty first collection yields an empty set and a null second collection removes
	 * nothing; the result is always a new HashSet.
	 */
	public static <T> Set<T> safeSubtract(Collection<T> collection1, Collection<T> collection2) {
		Set<T> result = Sets.newHashSet();
		if (!safeIsEmpty(collection1)) {
			result.addAll(collection1);
			if (!safeIsEmpty(collection2)) {
				result.removeAll(collection2);
			}
		}
		return result;
	}
	
	/**
	 * Pairs consecutive arguments as key then value; with an odd count the trailing key is
	 * dropped, e.g. (a,1,b) gives {a=1}. Later duplicate keys overwrite earlier ones.
	 */
	public static Map<?,?> genericMapOf(Object ... kvs) {
		Map<Object,Object> map = Maps.newHashMap();
		for (int i=0; i+1<kvs.length; i+=2) {
			Object key = kvs[i];
			Object value = kvs[i+1];
			map.put(key, value);
		}
		
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * Null and empty count as equal, so (null, []) is true; every other case goes to
	 * LangUtil.equals.
	 */
	public static <T> boolean weakEquals(Collection<T> collection1, Collection<T> collection2) {
		if (safeIsEmpty(collection1) && safeIsEmpty(collection2)) {
			return true;
		} else {
			return LangUtil.equals(collection1, collection2);
		}
	}
	
	/**
	 * Indices are clamped to 0 and list.size(), so size 3 with (-2, 10) gives all three items and
	 * (5, 2) gives an empty list. The slice is copied, so later changes to list do not show.
	 */
	public static <T> List<T> safeImmutableSubList(List<T> list, int fromIndex, int toIndex) {
		int actualFromIndex = Math.max(fromIndex, 0);
		int actualToIndex = Math.min(toIndex, list.size());
		if (actualFromIndex > actualToIndex) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(Lists.newArrayList(list.subList(actualFromIndex, actualToIndex)));
		}
	}
	
	/**
	 * Null value lists are skipped; a value listed under several keys ends up mapped to whichever
	 * key is visited last.
	 */
	public static <K,V> Map<V,K> invertMap(Map<K,List<V>> originalMap) {
		Map<V,K> invertedMap = Maps.newHashMap();
		for (K key : originalMap.keySet()) {
			List<V> values = originalMap.get(key);
			if (values == null){
				continue;
			}
			for (V value : values) {
				invertedMap.put(value, key);
			}
		}
		
		return invertedMap;
	}
	
	/**
	 * Keeps the entries StringUtil.isSafe accepts, in order, by packing them to the front of a
	 * full-length buffer and trimming it to the count kept.
	 */
	public static String[] removeEmptyStrings(String[] strings) {
		int nextIndex = 0;
		String[] newStrings = new String[strings.length];
		for (int i=0; i<strings.length; i++) {
			String s = strings[i];
			if (StringUtil.isSafe(s)) {
				newStrings[nextIndex] = s;
				nextIndex++;
			}
		}
		
		return Arrays.copyOf(newStrings, nextIndex);
	}
	
	public static Map<String,Object> asMap(String ... keyValueArray) {
		Map<String,Object> map = Maps.newHashMap();
		for (int i=0; i<keyValueArray.length-1; i+=2) {
			map.put(keyValueArray[i], keyValueArray[i+1]);
		}
		return map;
	}
	
	/**
	 * A full batch is flushed only when the next item arrives, so 5 items with batchSize 2 give
	 * [[a,b],[c,d],[e]]. The last batch is always added, so an empty list gives one empty batch; a
	 * non-positive batchSize returns the input list itself as the only batch.
	 */
	public static <T> List<List<T>> splitList(List<T> list, int batchSize) {
		if (batchSize <= 0) {
			return Collections.<List<T>>singletonList(list);
		}
		
		List<List<T>> result = Lists.newArrayList();
		List<T> currentList = Lists.newArrayList();
		for (T item : list) {
			if (currentList.size() == batchSize) {
				result.add(currentList);
				currentList = Lists.newArrayList();
			}
			currentList.add(item);
		}
		result.add(currentList);
		
		return result;
	}
}
