/*
 * Iterates classes from a private temporary copy of a file rather than the file itself. create
 * copies the file and wraps a FilesClassDiscoverer over the copy; every iterator call is
 * delegated, and disposeResources also deletes the copy. If copying fails, create returns a plain
 * FilesClassDiscoverer over the original file.
 */
package com.welbezo.common.discovery.files;

import com.welbezo.common.discovery.ClassFileData;
import com.welbezo.common.discovery.ClassIterator;
import com.welbezo.common.discovery.filters.ClassFilter;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileReplicatorClassDiscoverer implements ClassIterator {

	private static final Logger logger = LoggerFactory.getLogger(FileReplicatorClassDiscoverer.class);
	
	private final ClassIterator internalIterator;
	private final File replicatedFile;

	private FileReplicatorClassDiscoverer(ClassIterator internalIterator, File replicatedFile) {
		this.internalIterator = internalIterator;
		this.replicatedFile = replicatedFile;
	}
	
	@Override
	public boolean hasNext() {
		return internalIterator.hasNext();
	}

	@Override
	public ClassFileData next() {
		return internalIterator.next();
	}

	@Override
	public void remove() {
		internalIterator.remove();
	}

	@Override
	public void reset() {
		internalIterator.reset();
	}

	@Override
	public void disposeResources() {
		internalIterator.disposeResources();
		if (!FileUtils.deleteQuietly(replicatedFile)) {
			logger.warn("Failure to delete " + replicatedFile.getName());
		}
	}
	
	public static ClassIterator create(File file, ClassFilter classFilter) {
		File tempFile = null;
		try {
			tempFile = File.createTempFile("tkpj", null);
			// Backstop for the case where disposeResources is never called.
			tempFile.deleteOnExit();
			FileUtils.copyFile(file, tempFile);
		} catch (Exception e) {
			// A partly written copy is removed so that the fallback reads the original file.
			if (tempFile != null) {
				FileUtils.deleteQuietly(tempFile);
				tempFile = null;
			}
			logger.warn("Unable to create tempfile for " + file.getName(), e);
		}
		
		if (tempFile != null) {
			ClassIterator classIterator = new FilesClassDiscoverer(tempFile, classFilter);
			return new FileReplicatorClassDiscoverer(classIterator, tempFile);
		} else {
			return new FilesClassDiscoverer(file, classFilter);
		}
	}

}
