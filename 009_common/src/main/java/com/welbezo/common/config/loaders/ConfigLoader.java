/*
 * Reads one properties file into a Properties object supplied by the caller, and prefers a
 * classpath resource at the same path over a file on disk. It records the backing file and its
 * modification time, so isChanged can later compare the current time stamp against that record.
 * load can be called again on the same instance, and each call may update exists, configFile and
 * the recorded time.
 */
package com.welbezo.common.config.loaders;

import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.JavaUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader {
	private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);

	private final String path;
	/**
	 * Stays null until load finds a readable file; while it is null, isChanged always returns
	 * false.
	 */
	private File configFile;
	/**
	 * Stays 0 until a successful parse records a time stamp.
	 */
	private long lastModifiedAtLoadTime;
	private boolean exists;

	public ConfigLoader(String path) {
		this.path = path;
		this.exists = false;
	}

	/**
	 * @return if was able to read the configuration file
	 */
	public boolean load(Properties props) {
		// The classpath is searched first; when the same path is also a readable file on disk, the
		// resource is used and only a warning is logged.
		URL urlToConfigFile = JavaUtil.getUrlFromClasspath(path, getClass());
		File configFile = new File(path);

		if (urlToConfigFile == null) {
			// Returns without touching exists, so a true result from an earlier load survives a
			// file that has since become unreadable.
			if (!configFile.canRead()) return false;
			exists = loadAsFile(props, configFile);
			// Set even when parsing failed, so isChanged keeps watching the file.
			this.configFile = configFile;
		} else {
			if (configFile.canRead())
				logger.warn("Config file {} exists on file system, but is overridden by same path inside the application war/jar resource", configFile);

			// For a resource packed inside a jar this File does not exist, so configFile is not
			// set from it and changes to the resource cannot be detected.
			File resourceFile = new File(urlToConfigFile.getFile());
			if (resourceFile.canRead()) {
				this.configFile = resourceFile;
			}
			// The properties come from bytes read through the classpath; resourceFile only
			// supplies the time stamp.
			exists = loadAsResource(props, resourceFile);
		}

		return exists;
	}

	private boolean loadAsFile(Properties props, File configFile) {
		InputStream is = null;
		try {
			is = new FileInputStream(configFile);
			props.load(is);
			// Recorded only after props.load succeeds, so a failed read leaves the previous time
			// stamp.
			this.lastModifiedAtLoadTime = configFile.lastModified();

			return true;
		} catch (IOException e) {
			logger.error("Error loading config as a file {}", path, e);

			return false;
		} finally {
			IOUtil.closeQuietly(is);
		}
	}

	private boolean loadAsResource(Properties props, File loadAsResource) {
		byte[] bytes = JavaUtil.loadResourceFromClasspath(path, getClass());
		if (bytes == null) return false;

		InputStream is = null;
		try {
			is = new ByteArrayInputStream(bytes);
			props.load(is);

			// For a jar entry, File.lastModified returns 0 because the file does not exist.
			if (loadAsResource != null)
				this.lastModifiedAtLoadTime = loadAsResource.lastModified();

			return true;
		} catch (IOException e) {
			logger.error("Error loading config as a resource {}", path, e);

			return false;
		} finally {
			IOUtil.closeQuietly(is);
		}
	}

	/**
	 * Any difference counts, not only a newer time; a deleted file reports 0 and therefore counts
	 * as changed.
	 */
	public boolean isChanged() {
		return configFile != null &&
				lastModifiedAtLoadTime != configFile.lastModified();
	}

	public boolean isExists() {
		return exists;
	}

	@Override
	public String toString() {
		return String.format("(exists: %s) %-40s %-20s %s", exists ? "Y" : "N", path, lastModifiedAtLoadTime, configFile);
	}
}
