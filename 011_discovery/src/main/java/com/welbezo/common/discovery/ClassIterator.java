/*
 * Iterates discovered classes as ClassFileData, with restart and resource-release operations.
 */
package com.welbezo.common.discovery;

import java.util.Iterator;

public interface ClassIterator extends Iterator<ClassFileData> {

	void reset();

	void disposeResources();

}
