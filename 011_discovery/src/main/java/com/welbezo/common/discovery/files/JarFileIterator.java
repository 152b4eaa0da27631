/*
 * Yields the bytes of each jar entry whose name passes the filter, in sorted name order, with
 * duplicate names collapsing in the TreeSet. One element is always read ahead: the constructor and
 * each next() call prepare the following entry, so hasNext only checks for a buffered result.
 * Entries that fail to read are logged and skipped, and the jar closes once nothing remains or
 * releaseResources is called.
 */
package com.welbezo.common.discovery.files;

import com.welbezo.common.discovery.ClassBytesIterator;
import com.welbezo.common.discovery.filters.ClassFilter;
import com.welbezo.common.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JarFileIterator implements ClassBytesIterator {

	private static final Logger logger = LoggerFactory.getLogger(JarFileIterator.class);
	
	private final File file;
	private final JarFile jarFile;
	private final ClassFilter jarEntryFilter;
	
	private Iterator<String> jarEntryNames;
	private byte[] nextElement;
	
	JarFileIterator(File file, ClassFilter jarEntryFilter) throws IOException {
		this.file = file;
		this.jarFile = new JarFile(file);
		this.jarEntryFilter = jarEntryFilter;
		jarEntryNames = null;
		nextElement = null;
		prepareNextElement();
	}
	
	/**
	 * Names are listed once, on the first call; later calls advance the same iterator.
	 */
	private void prepareNextElement() {
		if (jarEntryNames == null) {
			jarEntryNames = initJarEntryNames();
		}
		
		nextElement = null;
		while (nextElement == null && jarEntryNames.hasNext()) {
			String entryName = jarEntryNames.next();
			
			JarEntry jarEntry = null;
			InputStream jarEntryStream = null;
			try {
				jarEntry = jarFile.getJarEntry(entryName);
				jarEntryStream = jarFile.getInputStream(jarEntry);
				// Keeps pulling names until one reads successfully, so a broken entry is skipped
				// rather than ending iteration.
				nextElement = IOUtils.toByteArray(jarEntryStream);
			} catch (Exception e) {
				logger.error("Error accessing: " + entryName + " (" + file + ")", e);
			} finally {
				IOUtil.closeQuietly(jarEntryStream);
			}
		}
		
		// A null here means no readable entry remains; it ends iteration and closes the
		// jar.
		if (nextElement == null) {
			closeJarFile();
		}
	}
	
	private Iterator<String> initJarEntryNames() {
		Set<String> entrySet = new TreeSet<String>();
		Enumeration<JarEntry> jarEntries = jarFile.entries();
		while (jarEntries.hasMoreElements()) {
			JarEntry jarEntry = jarEntries.nextElement();
			String entryName = jarEntry.getName();
			if (jarEntryFilter.passes(entryName)) {
				entrySet.add(entryName);
			}
		}
		return entrySet.iterator();
	}
	
	@Override
	public boolean hasNext() {
		return (nextElement != null);
	}

	@Override
	public byte[] next() {
		if (nextElement == null) {
			throw new java.util.NoSuchElementException();
		}

		// The result is taken before advancing, because prepareNextElement overwrites nextElement
		// and may close the jar.
		byte[] result = nextElement;
		prepareNextElement();
		return result;
	}

	private void closeJarFile() {
		try {
			jarFile.close();
		} catch (Exception e) {
			logger.error("Error closing: " + file, e);
		}
	}

	@Override
	public void releaseResources() {
		closeJarFile();
	}
	
	@Override
	public void remove() {
		throw new java.lang.UnsupportedOperationException();
	}
}
