/*
 * Yields the bytes of each class in the checksum-to-class-hash map that ZeusManager returns for a
 * ring id and barrier. The map is fetched once, when the iterator is built. The iterator stays one
 * step ahead: hasNext holds a precomputed answer, and next reads the current checksum, moves on to
 * the next accepted entry, and then loads the bytes for that checksum.
 */
package com.welbezo.bugtale.service.zeus.clazz;

import com.welbezo.bugtale.service.providers.zeus.ZeusClassBytesProvider;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.discovery.ClassBytesIterator;
import com.welbezo.common.discovery.filters.ClassFilter;

import gnu.trove.iterator.TObjectLongIterator;
import gnu.trove.map.TObjectLongMap;

import java.util.NoSuchElementException;

public class ZeusClassIterator implements ClassBytesIterator {
	private final ClassFilter filter;
	private final long ringId;
	private final long barrier;
	
	private final ZeusClassBytesProvider classBytesProvider;
	private TObjectLongIterator<String> internalIterator;
	private boolean hasNext;
	
	
	public ZeusClassIterator(long ringId, long barrier, ClassFilter filter) {
		this.filter = filter;
		this.ringId = ringId;
		this.barrier = barrier;
		this.classBytesProvider = new ZeusClassBytesProvider();
		prepareInternalIterator();
	}
	
	private void prepareInternalIterator() {
		disposeInternalIterator();
		TObjectLongMap<String> checksumsAndHashes = ZeusManager.getInstance()
				.getEntityChecksumsAndHashes(ringId, barrier);
		// A null map leaves the iterator null, so iteration is empty from the start.
		if (checksumsAndHashes != null) {
			internalIterator = checksumsAndHashes.iterator();
		} else {
			internalIterator = null;
		}
		
		hasNext = prepareNextElement();
	}
	
	@Override
	public boolean hasNext() {
		return hasNext;
	}
	
	// TODO Avoid duplication of prepareNextElement & hasNext semantics
	private boolean prepareNextElement() {
		if (internalIterator == null) {
			return false;
		}
		
		while (internalIterator.hasNext()) {
			internalIterator.advance();
			
			long classHash = internalIterator.value();
			// The filter sees only the class hash and an empty name. Returning true leaves the
			// Trove iterator on the accepted entry, which next() then reads.
			if (! filter.passes("", classHash)) {
				continue;
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public byte[] next() {
		if (hasNext()) {
			// The key must be read before prepareNextElement moves the iterator past it.
			String checksum = internalIterator.key();
			hasNext = prepareNextElement();
			return classBytesProvider.getClassBytesByChecksum(checksum);
		}
		
		throw new NoSuchElementException();
	}
	
	private void disposeInternalIterator() {
		// After releaseResources, hasNext is false, so any further next() throws
		// NoSuchElementException.
		if (internalIterator != null) {
			internalIterator = null;
			hasNext = false;
		}
	}
	
	@Override
	public void releaseResources() {
		disposeInternalIterator();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
