/*
 * Computes the service's working directory paths once, as static constants, when the class is
 * first loaded. Each path is the work folder string from FileSystemUtil.getWorkFolder followed by
 * a subfolder name, and nested folders are joined with File.separator. None of these folders is
 * created here except TEMP, which validateTempFolder creates on demand.
 */
package com.welbezo.bugtale.service.config;

import com.welbezo.bugtale.service.util.FileSystemUtil;

import java.io.File;

public class ServiceWorkFolders
{
	public static final String TAKIPI_WORK = FileSystemUtil.getWorkFolder();

	/**
	 * Joined with no separator, so these paths are children of the work folder only if the
	 * returned string already ends with one.
	 */
	public static final String CLASSES_CACHE = TAKIPI_WORK + "ClassesCache";
	public static final String CLASSPATHS = TAKIPI_WORK + "Classpaths";
	public static final String CRYPTONITE_LOG = TAKIPI_WORK + "CryptoLogs";
	public static final String JAR_ENTITIES = TAKIPI_WORK + "JarEntities";
	public static final String NAME_COLLECTOR = TAKIPI_WORK + "NameCollector";
	public static final String SANITIZER = TAKIPI_WORK + "Sanitizer";
	public static final String SANITIZER_RAW = SANITIZER + File.separator + "raw";
	public static final String UPDATES = TAKIPI_WORK + "Updates";

	public static final String JARS_UPLOAD = TAKIPI_WORK + "JarsUploads";
	public static final String SOURCES_DOWNLOAD = TAKIPI_WORK + "SourcesDownload";

	public static final String ROOT_HITS_DATA = TAKIPI_WORK + "RootHitsData";
	public static final String HITS_DATA = ROOT_HITS_DATA + File.separator + "hits";
	public static final String AHD_FILES = ROOT_HITS_DATA + File.separator + "ahd";

	public static final String ZEUS = TAKIPI_WORK + "zeus";
	public static final String TEMP = TAKIPI_WORK + "temp";

	public static final String DN_METADATA = TAKIPI_WORK + "metadata";
	public static final String DN_METADATA_FILES = DN_METADATA + File.separator + "Files";
	public static final String DN_DECOMPILER_OUTPUT = DN_METADATA + File.separator + "DecompilerOutput";

	/**
	 * A bare folder name, not a path under the work folder.
	 */
	public static final String ANCHORS_FOLDER_NAME = "anchors";

	/**
	 * Declared after TAKIPI_WORK because static fields initialize in text order and getTakipiHome
	 * reads it.
	 */
	public static final String TAKIPI_HOME = getTakipiHome();

	/**
	 * The takipi.home system property wins. Otherwise the work folder's parent is used, and
	 * File.getParent returns null when the path has no parent.
	 */
	private static String getTakipiHome()
	{
		String envTakipiHome = System.getProperty("takipi.home");

		if (envTakipiHome != null)
		{
			return envTakipiHome;
		}

		String workDerivTakipiHome = new File(TAKIPI_WORK).getParent();

		return workDerivTakipiHome;
	}

	/**
	 * @return true if the TEMP folder is a usable directory
	 */
	public static boolean validateTempFolder()
	{
		File tempFolder = new File(TEMP + File.separator);

		// The result of mkdirs is ignored because it is also false when the folder already exists;
		// isDirectory checks the final state.
		tempFolder.mkdirs();

		return tempFolder.isDirectory();
	}
}
