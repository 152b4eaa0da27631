/*
 * Yields the bytes of one class file at most once, and only if the filter accepts its path. That
 * decision is made in the constructor. It uses the path relative to the base folder when one can
 * be extracted, and the absolute path otherwise.
 */
package com.welbezo.common.discovery.files;

import com.welbezo.common.discovery.ClassBytesIterator;
import com.welbezo.common.discovery.filters.ClassFilter;
import com.welbezo.common.util.OSUtil;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;

class ClassFileIterator implements ClassBytesIterator {

	private final File classFile;
	private final ClassFilter filter;
	private final File baseFolder;
	
	private boolean hasNext;
	
	ClassFileIterator(File classFile, ClassFilter filter, File baseFolder) {
		this.classFile = classFile;
		this.filter = filter;
		this.baseFolder = baseFolder;
		hasNext = determineHasNext();
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public byte[] next() {
		if (!hasNext) {
			throw new java.util.NoSuchElementException();
		} else {
			try {
				// Cleared before reading, so a failed read is not repeated. The IOException then
				// surfaces unchecked.
				hasNext = false;
				byte[] classBytes = FileUtils.readFileToByteArray(classFile);
				return classBytes;
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}
	}

	@Override
	public void remove() {
		throw new java.lang.UnsupportedOperationException();
	}

	private boolean determineHasNext() {
		String relativePath = null;
		if (baseFolder != null) {
			// With no base folder, or when no relative path can be extracted, the absolute path is
			// what the filter sees.
			relativePath = OSUtil.extractRelativePath(classFile, baseFolder);
		}
		if (relativePath == null) {
			relativePath = classFile.getAbsolutePath();
		}
		
		if(filter.passes(relativePath)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void releaseResources() {
		// nothing to do
	}
}
