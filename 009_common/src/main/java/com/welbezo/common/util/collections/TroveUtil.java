/*
 * Factories and helpers for Trove primitive collections. The create methods build hash maps and
 * sets with a shared starting capacity and load factor and let callers choose the no-entry
 * sentinels, while the empty sets and list are single static instances handed out on every call.
 * The remaining helpers test overlap, join or print primitive collections, and adapt Trove
 * primitive iterators to Iterator<String>.
 */
package com.welbezo.common.util.collections;

import com.welbezo.common.util.collections.immutable.TImmutableIntHashSet;
import com.welbezo.common.util.collections.immutable.TImmutableLongArrayList;
import com.welbezo.common.util.collections.immutable.TImmutableLongHashSet;

import gnu.trove.TIntCollection;
import gnu.trove.TLongCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.iterator.TIterator;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.TLongList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.TLongByteMap;
import gnu.trove.map.TLongIntMap;
import gnu.trove.map.TLongLongMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TLongByteHashMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongLongHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Iterator;

public class TroveUtil {
	
	/**
	 * Created once at class load and shared by every caller of the matching emptyImmutable method.
	 */
	private static final TIntSet EMPTY_IMMUTABLE_INT_SET = new TImmutableIntHashSet();
	private static final TLongSet EMPTY_IMMUTABLE_LONG_SET = new TImmutableLongHashSet();
	private static final TLongList EMPTY_IMMUTABLE_LONG_LIST = new TImmutableLongArrayList();
	
	public static final int DEFAULT_MAP_CAPACITY = 10;
	public static final int DEFAULT_LIST_CAPACITY = 10;
	/**
	 * With 0.5 the table is resized once it is about half full, trading memory for shorter probe
	 * chains.
	 */
	public static final float DEFAULT_MAP_LOAD_FACTOR = 0.5f;
	
	/**
	 * noEntryValue is what a lookup returns for a missing key, so it should be a value never
	 * stored, or a stored value cannot be told apart from an absent one.
	 */
	public static <K> TObjectIntMap<K> createObjectIntHashMap(int noEntryValue) {
		return new TObjectIntHashMap<K>(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryValue);
	}
	
	public static <K> TObjectLongMap<K> createObjectLongHashMap(long noEntryValue) {
		return new TObjectLongHashMap<K>(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryValue);
	}

	/**
	 * noEntryKey is the sentinel Trove uses for an absent key, set apart from noEntryValue.
	 */
	public static TIntIntMap createIntIntHashMap(int noEntryKey, int noEntryValue) {
		return new TIntIntHashMap(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryKey, noEntryValue);
	}
	
	public static TLongIntMap createLongIntHashMap(long noEntryKey, int noEntryValue) {
		return new TLongIntHashMap(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryKey, noEntryValue);
	}
	
	public static TLongLongMap createLongLongHashMap(long noEntryKey, long noEntryValue) {
		return new TLongLongHashMap(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryKey, noEntryValue);
	}
	
	public static TLongByteMap createLongByteHashMap(long noEntryKey, byte noEntryValue) {
		return new TLongByteHashMap(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryKey, noEntryValue);
	}
	
	public static TIntLongMap createIntLongHashMap(int noEntryKey, long noEntryValue) {
		return new TIntLongHashMap(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryKey, noEntryValue);
	}

	/**
	 * Sets reuse the map capacity and load factor; noEntryValue is the sentinel for an absent
	 * element.
	 */
	public static TIntSet createIntHashSet(int noEntryValue) {
		return new TIntHashSet(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryValue);
	}
	
	public static TLongSet createLongHashSet(long noEntryValue) {
		return new TLongHashSet(DEFAULT_MAP_CAPACITY, DEFAULT_MAP_LOAD_FACTOR, noEntryValue);
	}
	
	public static TIntSet emptyImmutableIntSet() {
		return EMPTY_IMMUTABLE_INT_SET;
	}
	
	public static TLongSet emptyImmutableLongSet() {
		return EMPTY_IMMUTABLE_LONG_SET;
	}
	
	public static TLongList emptyImmutableLongList() {
		return EMPTY_IMMUTABLE_LONG_LIST;
	}
	
	/**
	 * True when any element of object is in subject; an empty object gives false without touching
	 * subject.
	 */
	public static boolean containsAnyInt(TIntCollection subject, TIntCollection object) {
		TIntIterator it = object.iterator();
		while (it.hasNext()) {
			if (subject.contains(it.next())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses Trove's own default sizing rather than the constants above.
	 */
	public static TIntSet singletonIntSet(int value) {
		TIntSet result = new TIntHashSet();
		result.add(value);
		return result;
	}
	
	/**
	 * Puts the delimiter only between elements, in iterator order, so {1,2,3} with "," gives
	 * "1,2,3" and an empty collection gives an empty string.
	 */
	public static String joinIntCollection(TIntCollection collection, String delimiter) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		
		TIntIterator it = collection.iterator();
		while (it.hasNext()) {
			String str = Integer.toString(it.next());
			if (first) {
				result.append(str);
				first = false;
			} else {
				result.append(delimiter);
				result.append(str);
			}
		}
		
		return result.toString();
	}
	
	public static String joinLongCollection(TLongCollection collection, String delimiter) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		
		TLongIterator it = collection.iterator();
		while (it.hasNext()) {
			String str = Long.toString(it.next());
			if (first) {
				result.append(str);
				first = false;
			} else {
				result.append(delimiter);
				result.append(str);
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Prints in full up to sizeLimit elements inclusive and otherwise returns the fixed text "[too
	 * many]" with no count or sample.
	 */
	public static String toLimitedString(TIntCollection collection, int sizeLimit) {
		return toLimitedString(collection, sizeLimit, "[too many]");
	}
	
	public static String toLimitedString(TIntCollection collection, int sizeLimit, String defaultValue) {
		if (collection.size() > sizeLimit) {
			return defaultValue;
		} else {
			return collection.toString();
		}
	}
	
	/**
	 * Adapts a Trove primitive iterator to Iterator<String>; subclasses supply next() by casting
	 * the stored iterator back to the primitive type their constructor accepts. remove() takes the
	 * last returned element out of the underlying Trove collection.
	 */
	public static abstract class TroveToStringIteratorWrapper implements Iterator<String> {
		
		protected final TIterator iterator;
		
		public TroveToStringIteratorWrapper(TIterator iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}
		
		@Override
		public void remove() {
			iterator.remove();
		}
	}
	
	public static class TroveIntToStringIteratorWrapper extends TroveToStringIteratorWrapper {

		public TroveIntToStringIteratorWrapper(TIntIterator iterator) {
			super(iterator);
		}

		@Override
		public String next() {
			// Each primitive is returned as its decimal string, e.g. 42 becomes "42".
			return Integer.toString(((TIntIterator)iterator).next());
		}
	}
	
	public static class TroveLongToStringIteratorWrapper extends TroveToStringIteratorWrapper {

		public TroveLongToStringIteratorWrapper(TLongIterator iterator) {
			super(iterator);
		}

		@Override
		public String next() {
			return Long.toString(((TLongIterator)iterator).next());
		}
	}
}
