/*
 * Discovers classes from a growing list of files, directories and jars. Every constructor and add
 * call runs reset, so iteration restarts from the first file each time.
 */
package com.welbezo.common.discovery.files;

import com.welbezo.common.discovery.ClassDiscoverer;
import com.welbezo.common.discovery.filters.ClassFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FilesClassDiscoverer extends ClassDiscoverer {
	
	private final List<File> files;
	private final ClassFilter filter;

	public FilesClassDiscoverer() {
		this(new ArrayList<File>(), new ClassFilter());
	}
	
	public FilesClassDiscoverer(File file) {
		this(file, new ClassFilter());
	}

	public FilesClassDiscoverer(File file, ClassFilter filter) {
		this(new ArrayList<File>(Arrays.asList(file)), filter);
	}

	public FilesClassDiscoverer(Collection<File> files) {
		this(new ArrayList<File>(files), new ClassFilter());
	}

	/**
	 * All public constructors wrap their input in a new ArrayList, so addFile never changes a
	 * caller's collection.
	 */
	private FilesClassDiscoverer(List<File> files, ClassFilter filter) {
		this.files = files;
		this.filter = filter;
		reset();
	}
	
	public void addFile(File file) {
		files.add(file);
		reset();
	}
	
	public void addFiles(Collection<File> files) {
		this.files.addAll(files);
		reset();
	}

	@Override
	protected void createInternalIterator() {
		// Snapshots the list into an array, which ArrayFileIterator then sorts; later additions
		// take effect only on the next reset.
		File[] fileArray = new File[files.size()];
		files.toArray(fileArray);
		// A null base folder lets each top-level directory become its own base for relative paths.
		internalIterator = new ArrayFileIterator(fileArray, filter, null);
	}

}
