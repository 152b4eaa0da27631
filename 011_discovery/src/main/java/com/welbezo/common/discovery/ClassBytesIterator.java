/*
 * Iterates raw byte arrays; callers call releaseResources to free what an implementation holds.
 */
package com.welbezo.common.discovery;

import java.util.Iterator;

public interface ClassBytesIterator extends Iterator<byte[]> {

	public void releaseResources();
	
}
