/*
 * Walks an array of files in sorted order and yields class-file bytes from each. It recurses into
 * directories, reads matching class files, and opens jar files. Only one child iterator is kept,
 * for the current file, and it is released as soon as it runs dry. The first directory reached is
 * passed down as the base folder, so class files below it are filtered by their path relative to
 * that root.
 */
package com.welbezo.common.discovery.files;

import com.welbezo.common.discovery.ClassBytesIterator;
import com.welbezo.common.discovery.filters.ClassFilter;
import com.welbezo.common.util.JavaUtil;

import java.io.File;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ArrayFileIterator implements ClassBytesIterator {

	private static final Logger logger = LoggerFactory.getLogger(ArrayFileIterator.class);
	
	private final File[] files;
	private final ClassFilter filter;
	private final File baseFolder;

	private int curFileIndex;
	private ClassBytesIterator internalIterator;
	
	ArrayFileIterator(File[] files, ClassFilter filter, File baseFolder) {
		this.files = files;
		this.filter = filter;
		this.baseFolder = baseFolder;
		// Sorts the caller's array in place, so traversal follows File's path ordering.
		Arrays.sort(files);
		curFileIndex = 0;
		internalIterator = null;
		prepareInternalIterator();
	}

	/**
	 * Skips files that give no iterator or an empty one. internalIterator is left null once every
	 * file is used. curFileIndex only grows, so each file is visited once.
	 */
	private void prepareInternalIterator() {
		disposeInternalIterator();

		while (curFileIndex < files.length) {
			File curFile = files[curFileIndex++];

			ClassBytesIterator fileIterator = getIteratorForFile(curFile);
			if (fileIterator != null && fileIterator.hasNext()) {
				internalIterator = fileIterator;
				return;
			} else {
				disposeInternalIterator();
			}
		}
	}

	private ClassBytesIterator getIteratorForFile(File file) {
		// Unreadable files are skipped rather than treated as errors.
		if (!file.canRead()) {
			return null;
		}
		
		if (file.isDirectory()) {
			File actualBaseFolder;
			// An inherited base folder wins, so nested directories stay relative to the outermost
			// directory reached.
			if (baseFolder != null) {
				actualBaseFolder = baseFolder;
			} else {
				actualBaseFolder = file;
			}
			
			return new ArrayFileIterator(file.listFiles(), filter, actualBaseFolder);
		}

		if (JavaUtil.isClassResourceName(file.getName())) {
			return new ClassFileIterator(file, filter, baseFolder);
		}

		// A jar that cannot be opened is logged and skipped, and traversal continues with the next
		// file.
		if (JavaUtil.isProbablyJarFile(file)) {
			try {
				return new JarFileIterator(file, filter);
			} catch (Exception e) {
				logger.error("Unable to handle: " + file.getName(), e);
			}
		}
		
		return null;
	}

	@Override
	public boolean hasNext() {
		return (internalIterator != null && internalIterator.hasNext());
	}

	@Override
	public byte[] next() {
		if (hasNext()) {
			byte[] result = internalIterator.next();
			// Advancing right after the last element keeps hasNext a plain check on the current
			// child.
			if (!internalIterator.hasNext()) {
				prepareInternalIterator();
			}
			return result;
		} else {
			throw new java.util.NoSuchElementException();
		}
	}

	@Override
	public void remove() {
		throw new java.lang.UnsupportedOperationException();
	}

	private void disposeInternalIterator() {
		if (internalIterator != null) {
			internalIterator.releaseResources();
			internalIterator = null;
		}
	}

	@Override
	public void releaseResources() {
		disposeInternalIterator();
	}
}
