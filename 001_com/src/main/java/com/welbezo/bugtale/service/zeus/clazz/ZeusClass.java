/*
 * Immutable record of a class name, a loader index and a checksum, with hashes derived once at
 * construction. Equality and hashCode use the loader index and the checksum, never the name. The
 * record serializes as three fields joined by "|", and Factory parses that text back into an
 * instance for the pending list.
 */
package com.welbezo.bugtale.service.zeus.clazz;

import com.welbezo.bugtale.service.zeus.pending.ZeusPendingList;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.StringUtil;

/**
 * Class identity is the class and it's loader.<br/>
 * Same name classes as used by different loaders must be saved also.<br/>
 *
 */
public class ZeusClass implements ZeusPendingList.ZeusSerializable {
	private static final String FIELDS_SPLITTER = "|";
	private static final String REGEX_FIELDS_SPLITTER = "\\|";
	
	/**
	 * classHash is UniversalHasher's hash of the name, and classKey combines it with loaderIndex,
	 * so the same name under two loaders gets two keys.
	 */
	private final long loaderIndex;
	private final long classHash;
	private final long classKey;
	private final String className;
	private final String checksum;
	
	public ZeusClass(String className, long loaderIndex, String checksum) {
		this.loaderIndex = loaderIndex;
		this.classHash = UniversalHasher.hash(className);
		this.classKey = calcClassKey(loaderIndex, classHash);
		this.className = className;
		this.checksum = checksum;
	}
	
	/**
	 * Static so that callers can compute a key from stored values without building an instance.
	 * The array order is loaderIndex first, then classHash.
	 */
	public static long calcClassKey(long loaderIndex, long classHash) {
		return UniversalHasher.hash(new long[] {loaderIndex, classHash});
	}
	
	public long getClassHash() {
		return classHash;
	}
	
	public long getLoaderIndex() {
		return loaderIndex;
	}
	
	public String getChecksum() {
		return checksum;
	}
	
	public long getChecksumHash() {
		// Recomputed on every call. It depends only on the checksum text, so equal checksums under
		// different loaders give the same hash.
		return UniversalHasher.hash(checksum); // Loader is irrelevant for checksum search.
	}
	
	public long getClassKey() {
		return classKey;
	}
	
	@Override
	public String serialize() {
		return StringUtil.join(FIELDS_SPLITTER, new String[] { className, Long.toString(loaderIndex), checksum });
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ZeusClass)) {
			return false;
		}
		
		ZeusClass zc = (ZeusClass) o;
		
		// className is not compared, so two entries with the same loader and checksum are equal.
		// Hashing on the checksum alone stays consistent with this.
		return loaderIndex == zc.loaderIndex && checksum.equals(zc.checksum);
	}
	
	@Override
	public int hashCode() {
		return checksum.hashCode();
	}
	
	@Override
	public String toString() {
		return serialize();
	}
	
	public static class Factory implements ZeusPendingList.ZeusDeserializer<ZeusClass> {
		public static final Factory INSTANCE = new Factory();
		
		@Override
		public ZeusClass deserialize(String serializedString) {
			// The pipe is regex-escaped because split takes a regex. "a.B|3|ff" gives three parts.
			// A name or checksum containing "|" gives more parts and returns null. split also
			// drops trailing empty strings, so "a.B|3|" gives two parts and returns null.
			String[] parts = serializedString.split(REGEX_FIELDS_SPLITTER);
			if (parts.length != 3) {
				return null;
			}
			
			String className = parts[0];
			// Throws NumberFormatException when the middle field is not a number.
			long loaderIndex = Long.parseLong(parts[1]);
			String checksum = parts[2];
			
			return new ZeusClass(className, loaderIndex, checksum);
		}
	}
}
