/*
 * Turns the byte arrays of a subclass-supplied ClassBytesIterator into ClassFileData entries,
 * dropping arrays whose class header cannot be parsed. It reads one entry ahead: prepareNextEntry
 * fills nextEntry, and next returns that entry before advancing. The first hasNext call triggers
 * reset, which disposes the old byte iterator and has createInternalIterator set internalIterator
 * again.
 */
package com.welbezo.common.discovery;

import java.util.NoSuchElementException;

public abstract class ClassDiscoverer implements ClassIterator {

	protected ClassBytesIterator internalIterator = null;
	
	private ClassFileData nextEntry = null;

	protected abstract void createInternalIterator();
	
	protected void disposeInternalIterator() {
		if(internalIterator != null) {
			internalIterator.releaseResources();
			internalIterator = null;
		}
	}
	
	@Override
	public void disposeResources() {
		disposeInternalIterator();
	}

	@Override
	public void reset() {
		disposeInternalIterator();
		createInternalIterator();
		prepareNextEntry();
	}
	
	/**
	 * Keeps pulling byte arrays until one yields header information. nextEntry stays null when the
	 * source is exhausted or was never created.
	 */
	private void prepareNextEntry() {
		nextEntry = null;
		if(internalIterator != null) {
			while(internalIterator.hasNext()) {
				byte[] nextBytes = internalIterator.next();
				ClassHeaderInformation headerInformation = ClassDiscovererUtil.getClassInformation(nextBytes);
				if(headerInformation != null) {
					nextEntry = new ClassFileData(headerInformation.getClassName(), nextBytes);
					return;
				}
			}
		}
	}

	@Override
	public boolean hasNext() {
		// A null iterator means first use or a prior disposeResources, so iteration restarts from
		// the beginning.
		if(internalIterator == null) {
			reset();
		}
		return nextEntry != null;
	}

	@Override
	public ClassFileData next() {
		if(hasNext()) {
			ClassFileData result = nextEntry;
			prepareNextEntry();
			return result;
		} else {
			throw new java.util.NoSuchElementException();
		}
	}
	
	@Override
	public void remove() {
		throw new java.lang.UnsupportedOperationException();
	}
	
}
