/*
 * Finds the source text for a loaded class by reading its SourceFile attribute from the bytecode,
 * turning the class and extra locations known for it into searchable resources, and asking each
 * resource for the file. getSourceCode first tries the configured additional locations, then the
 * locations ZeusManager reports for a hash of the bytecode checksum. getSourceFile tries an exact
 * package-relative path, then a lookup by file name alone. Folders and jars are widened to nearby
 * source folders and sibling -src/-sources jars. Resolved extra locations go in a static
 * size-bounded cache that all instances share.
 */
package com.welbezo.bugtale.service.providers.zeus;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.providers.ClassBytesProvider;
import com.welbezo.bugtale.service.providers.SourceCodeProvider;
import com.welbezo.bugtale.service.providers.zeus.resource.ResourceIdentifierType;
import com.welbezo.bugtale.service.providers.zeus.resource.ZeusClassResource;
import com.welbezo.bugtale.service.providers.zeus.resource.ZeusFileClassResource;
import com.welbezo.bugtale.service.providers.zeus.resource.ZeusHybridClassResource;
import com.welbezo.bugtale.service.providers.zeus.resource.ZeusResourceUtil;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClassSources;
import com.welbezo.common.source.SourceCodeExtensionDetails;
import com.welbezo.common.util.DotnetUtil;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.OSUtil;
import com.welbezo.common.util.checksum.ClassChecksumer;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.hash.UniversalHasher;

import java.io.File;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusSourceCodeProvider implements SourceCodeProvider {
	protected static final Logger logger = LoggerFactory.getLogger(ZeusSourceCodeProvider.class);

	private static final String MAIN_FOLDER_NAME = "main";
	private static final String SRC_FOLDER_NAME = "src";
	private static final String APP_FOLDER_NAME = "app";
	private static final String BIN_FOLDER_NAME = "bin";
	private static final String CLASSES_FOLDER_NAME = "classes";
	private static final String SCALA_FOLDERS_PREFIX = "scala-";
	private static final String TARGET_FOLDER_NAME = "target";
	private static final String PRODUCTION_FOLDER_NAME = "production";
	private static final String OUT_FOLDER_NAME = "out";

	private static final String UNIX_BASE_ROOT_NAME = "/";
	private static final String WINDOWS_ROOT_PATTERN = "^[a-zA-Z]:\\\\";
	private static final String NETWORK_DRIVE_PATTERN = "^\\\\([a-zA-Z0-9_]+)";

	private static final String SRC_JAR_POSTFIX = "-src";
	private static final String SOURCES_JAR_POSTFIX = "-sources";
	private static final String VERSION_HYPHEN = "-";

	/**
	 * The cap counts characters, not entries, because the weigher below sums string lengths; 1 *
	 * 1024 * 1024 allows 1,048,576 characters across all keys and paths.
	 */
	private static final long RESOLVED_EXTRA_LOCATIONS_CACHE_MAX_WEIGHT = 1 * 1024 *1024;
	/**
	 * The start folder counts as the first level, so a recursive search covers it plus four levels
	 * of subfolders.
	 */
	private static final int RECURSIVE_SEARCH_DEPTH = 5;

	/**
	 * The key is the raw location string alone, so the recursive flag used on the first resolution
	 * of a location decides what later calls get back.
	 */
	private static final Cache<String, Set<String>> resolvedExtraFileLocationsCache;

	/**
	 * Null when built with the no-argument constructor; getSourceCode then skips straight to the
	 * checksum-based locations.
	 */
	private final Set<String> additionalSourceLocations;

	static {
		resolvedExtraFileLocationsCache = CacheBuilder.newBuilder().maximumWeight(RESOLVED_EXTRA_LOCATIONS_CACHE_MAX_WEIGHT).weigher(new Weigher<String, Set<String>>() {
			// For example, key "/a/b" with value {"/a/b", "/a/b/src"} weighs 4 + 4 + 8 = 16.
			@Override public int weigh(String key, Set<String> value) {
				int weight = key.length();
				for (String str : value) {
					weight += str.length();
				}
				return weight;
			}
		}).build();
	}

	public ZeusSourceCodeProvider() {
		this(null);
	}

	public ZeusSourceCodeProvider(Set<String> additionalSourceLocations) {
		this.additionalSourceLocations = additionalSourceLocations;
	}

	@Override public SourceFile getSourceCode(ServiceFace serviceFace, String className, ClassBytesProvider.ClassBytes classBytes) {
		return getSourceCode(serviceFace, className, classBytes, null);
	}

	/**
	 * Returns null only when the bytecode has no readable SourceFile attribute; otherwise it
	 * returns a SourceFile, possibly with null code. Each location that is searched without
	 * success is added to searchedResourcePaths when that set is non-null.
	 */
	@Override public SourceFile getSourceCode(ServiceFace serviceFace, String className, ClassBytesProvider.ClassBytes classBytes, Set<String> searchedResourcePaths) {
		String sourceFileName = extractSourceFileName(className, classBytes.getBytes());
		if (Strings.isNullOrEmpty(sourceFileName)) {
			return null;
		}

		if (!CollectionUtil.safeIsEmpty(additionalSourceLocations)) {
			// Additional locations are treated as class locations with no extra locations.
			ZeusClassSources additionalLocationClassSources = new ZeusClassSources(additionalSourceLocations, Collections.<String>emptySet());
			SourceFile sourceFile = getSourceFile(serviceFace, className, sourceFileName, additionalLocationClassSources, searchedResourcePaths);
			if (sourceFile != null) {
				return sourceFile;
			}
		}

		// Locations are looked up by bytecode checksum rather than class name, so only locations
		// recorded for these exact bytes are searched.
		long checksumHash = createByteCodeChecksumHash(className, classBytes);
		ZeusClassSources zeusClassSources = ZeusManager.getInstance().getClassLocations(serviceFace.getServiceId(), checksumHash);
		return getSourceFile(serviceFace, className, sourceFileName, zeusClassSources, searchedResourcePaths);
	}

	/**
	 * For .NET names, the attribute value is already the path and the class locations are searched
	 * as recursive extra locations. For Java, the path is the internal package name plus "/" plus
	 * the file name: if the package is com/acme, Foo.java becomes com/acme/Foo.java.
	 */
	private SourceFile getSourceFile(ServiceFace serviceFace, String className, String sourceFileName, ZeusClassSources zeusClassSources, Set<String> searchedResourcePaths) {
		boolean isDotnet = DotnetUtil.isDotnetSourceFile(sourceFileName);
		String sourcePath = null;
		Set<ZeusClassResource> searchResources = null;
		if (isDotnet) {
			// a bare extension names no real file, so there is nothing to look up
			if (sourceFileName.equals(".cs")) {
				return new SourceFile(sourceFileName, null);
			}
			sourcePath = sourceFileName;
			searchResources = resolveExtraLocations(serviceFace, zeusClassSources.getClassLocations(), true);
		} else {
			sourcePath = buildSourceFilePath(className, sourceFileName);
			searchResources = resolveClassLocations(zeusClassSources.getClassLocations());
		}
		// Both resolve methods return a fresh HashSet, so adding the extra resources to it is
		// allowed.
		searchResources.addAll(resolveExtraLocations(serviceFace, zeusClassSources.getExtraLocations(), isDotnet));
		String sourceCode = getSourceCode(sourcePath, searchResources, searchedResourcePaths);
		if (sourceCode == null) {
			// Fallback when the exact path is not found: Java files accept any file with that
			// name, while other extensions use SOLE_NAME so that a name matching several files is
			// not picked at random.
			String sourceFileExtension = OSUtil.extractFileExtension(sourceFileName);
			SourceCodeExtensionDetails extensionDetails = new SourceCodeExtensionDetails(sourceFileExtension);
			sourceCode = findSourceCode(sourceFileName, searchResources, !extensionDetails.isJava(), searchedResourcePaths);
		}
		// The result keeps the computed path even when no source was found.
		return new SourceFile(sourcePath, sourceCode);
	}

	private String getSourceCode(String resourceName, Collection<ZeusClassResource> searchResources, Set<String> searchedResourcePaths) {
		return retrieveSourceCode(resourceName, ResourceIdentifierType.EXACT_NAME, searchResources, searchedResourcePaths);
	}

	private String findSourceCode(String resourceName, Collection<ZeusClassResource> searchResources, boolean preventDuplicates, Set<String> searchedResourcePaths) {
		if (preventDuplicates) {
			return retrieveSourceCode(resourceName, ResourceIdentifierType.SOLE_NAME, searchResources, searchedResourcePaths);
		}
		return retrieveSourceCode(resourceName, ResourceIdentifierType.ANY_NAME, searchResources, searchedResourcePaths);
	}

	/**
	 * Returns the first non-empty text in the collection's iteration order, which for the HashSets
	 * used here is not fixed. Searched paths are recorded only when every resource fails, so an
	 * exact miss followed by a fallback miss adds the same paths twice, and the set drops the
	 * copies.
	 */
	private String retrieveSourceCode(String resourceIdentifier, ResourceIdentifierType identifierType, Collection<ZeusClassResource> searchResources, Set<String> searchedResourcePaths) {
		for (ZeusClassResource searchResource : searchResources) {
			String sourceCode = searchResource.retrieveStringResource(resourceIdentifier, identifierType);
			if (!Strings.isNullOrEmpty(sourceCode)) {
				return sourceCode;
			}
		}
		storeSearchedResourcesPath(searchResources, searchedResourcePaths);
		return null;
	}

	private void storeSearchedResourcesPath(Collection<ZeusClassResource> searchedResources, Set<String> searchedResourcePaths) {
		// A null set means the caller does not track searched locations.
		if (searchedResourcePaths == null) {
			return;
		}
		for (ZeusClassResource searchResource : searchedResources) {
			searchedResourcePaths.add(searchResource.getSourceLocation());
		}
	}

	/**
	 * Prefers the checksum that came with the bytes and computes one only when it is absent, so
	 * both paths must produce the same string for lookups to match.
	 */
	private static long createByteCodeChecksumHash(String className, ClassBytesProvider.ClassBytes classBytes) {
		String checksum = classBytes.getChecksum();
		if (checksum == null) {
			checksum = ClassChecksumer.checksumClass(className, classBytes.getBytes());
		}
		return UniversalHasher.hash(checksum);
	}

	private static String buildSourceFilePath(String className, String sourceFileName) {
		String classPackage = JavaUtil.toInternalPackageName(className);
		String sourcePath = classPackage + "/" + sourceFileName;
		return sourcePath;
	}

	/**
	 * SKIP_CODE skips method bodies, since only the class-level SourceFile attribute is needed.
	 * Returns null when that attribute is absent or the bytes fail to parse; the error is logged.
	 */
	private static String extractSourceFileName(String className, byte[] classBytes) {
		try {
			ClassReader cr = new ClassReader(classBytes);
			SourceFileNameVisitor cv = new SourceFileNameVisitor();
			cr.accept(cv, ClassReader.SKIP_CODE);

			return cv.getSourceFileName();
		} catch (Exception e) {
			logger.error("Unable to extract original source file name for {} from class bytes ({} bytes).", className, classBytes.length, e);
			return null;
		}
	}

	/**
	 * ClassReader calls visitSource only when the class has a SourceFile attribute, so the name
	 * stays null otherwise.
	 */
	private static class SourceFileNameVisitor extends ClassVisitor {
		private String sourceFileName;

		public SourceFileNameVisitor() {
			super(Opcodes.ASM9);
		}

		public String getSourceFileName() {
			return sourceFileName;
		}

		public void visitSource(String sourceFileName, String extendedDebugInfo) {
			this.sourceFileName = sourceFileName;
		}
	}

	/**
	 * Each location is tried as given and, if it is neither a directory nor a jar, again after URL
	 * decoding. For example, "my%20app/classes" becomes "my app/classes". A failure on one
	 * location is logged and the rest continue.
	 */
	private Set<ZeusClassResource> resolveClassLocations(Collection<String> locations) {
		Set<File> resultFiles = Sets.newHashSet();
		for (String location : locations) {
			try {
				// Locations with the Merlin prefix are logged and skipped.
				if (isMerlinPath(location)) {
					logger.warn("Source attach via Merlin integration no longer supported - {}", location);
					continue;
				}
				File locationFile = new File(location);
				if (!resolveClassLocation(locationFile, resultFiles)) {
					String decodedLocation = decodeLocation(location);
					if (decodedLocation == null) {
						continue;
					}
					locationFile = new File(decodedLocation);
					resolveClassLocation(locationFile, resultFiles);
				}
			} catch (Exception e) {
				logger.error("Unable to resolve local class storage location for source: {}.", location, e);
			}
		}

		Set<ZeusClassResource> resultResources = Sets.newHashSetWithExpectedSize(resultFiles.size());
		for (File file : resultFiles) {
			resultResources.add(ZeusFileClassResource.from(file));
		}
		return resultResources;
	}

	/**
	 * Returns false only when the file is neither a directory nor a probable jar, which tells the
	 * caller to try the decoded form.
	 */
	private boolean resolveClassLocation(File locationFile, Set<File> result) {
		if (locationFile.isDirectory()) {
			resolveDirectory(locationFile, result);
		} else if (JavaUtil.isProbablyJarFile(locationFile)) {
			result.add(locationFile);

			File parentFolder = locationFile.getParentFile();
			String name = locationFile.getName();
			String rawName = name.substring(0, name.length() - ".jar".length());
			resolveSourceJars(parentFolder, rawName, result);

			int hyphenIndex = rawName.lastIndexOf(VERSION_HYPHEN);
			// For lib/foo-1.2.jar the first pass checks foo-1.2-src.jar and foo-1.2-sources.jar,
			// and this pass checks foo-src.jar and foo-sources.jar. Only the part after the last
			// hyphen is removed, so foo-1.2-beta becomes foo-1.2.
			if (hyphenIndex != -1) {
				// strip the version number and try one more time
				String strippedRawName = rawName.substring(0, hyphenIndex);
				resolveSourceJars(parentFolder, strippedRawName, result);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Null tells resolveClassLocations to skip this location.
	 */
	private static String decodeLocation(String location) {
		try {
			return URLDecoder.decode(location, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Hybrid locations become remote resources and are not cached. File-based paths are collected
	 * in a string set first, so a path reached from several locations is wrapped only once.
	 */
	private Set<ZeusClassResource> resolveExtraLocations(ServiceFace serviceFace, Collection<String> locations, final boolean recursive) {
		Set<ZeusClassResource> resultResources = Sets.newHashSet();
		Set<String> resultFilePaths = Sets.newHashSet();
		for (String location : locations) {
			if (ZeusResourceUtil.isHybridPath(location)) {
				resultResources.add(ZeusHybridClassResource.from(serviceFace.getStorageSettings(), serviceFace.getHybridConnectionTracker(), location));
				continue;
			}
			if (isMerlinPath(location)) {
				logger.warn("Source attach via Merlin integration no longer supported - {}", location);
				continue;
			}

			Set<String> locationPaths = resolveFilePath(location, recursive);
			resultFilePaths.addAll(locationPaths);
		}
		for (String path : resultFilePaths) {
			resultResources.add(ZeusFileClassResource.from(path));
		}
		return resultResources;
	}

	/**
	 * The loader runs once per location and its result is cached, including an empty set for an
	 * unreadable location. Directories are either walked recursively or widened with the
	 * source-folder heuristics. A jar is used as is. A PE file causes its containing folder to be
	 * walked recursively. Loader failures are logged and give an empty set that is not cached.
	 */
	private Set<String> resolveFilePath(final String location, final boolean recursive) {
		try {
			return resolvedExtraFileLocationsCache.get(location, new Callable<Set<String>>() {
				@Override public Set<String> call() throws Exception {
					Set<File> resultFiles = Sets.newHashSet();
					File file = new File(location);
					if (isAccessibleFile(file)) {
						if (file.isDirectory()) {
							if (recursive) {
								resolveRecursiveDirectory(file, resultFiles);
							} else {
								resolveSourceFolder(file, resultFiles);
								resolveDirectory(file, resultFiles);
							}
						} else if (JavaUtil.isProbablyJarFile(file)) {
							resultFiles.add(file);
						} else if (DotnetUtil.isProbablyPEFile(file)) {
							resolveRecursiveDirectory(file.getParentFile(), resultFiles);
						}
					}

					Set<String> resultPaths = Sets.newHashSet();
					for (File resultFile : resultFiles) {
						resultPaths.add(resultFile.getPath());
					}
					return resultPaths;
				}
			});
		} catch (Exception e) {
			logger.error("Unable to resolve local class storage file path for source: {}.", location, e);
			return Collections.emptySet();
		}
	}

	/**
	 * Always adds the folder itself and then guesses source folders from build-output layouts.
	 * project/bin searches project. project/target/classes searches target and then project.
	 * project/target/scala-2.12/classes skips the scala folder to reach target.
	 * project/out/production/module searches project.
	 */
	protected void resolveDirectory(File entityFile, Set<File> result) {
		String entityName = entityFile.getName();
		result.add(entityFile);

		File parentFolder = entityFile.getParentFile();
		if (parentFolder != null) {
			String parentAbsolutName = parentFolder.getAbsolutePath();
			// A parent that is a Unix, drive-letter or network-share root stops the walk, so a
			// folder such as /bin adds only itself and the filesystem root is never searched as a
			// project.
			if (
					parentAbsolutName.equals(UNIX_BASE_ROOT_NAME)
							|| Pattern.matches(WINDOWS_ROOT_PATTERN, parentAbsolutName)
							|| Pattern.matches(NETWORK_DRIVE_PATTERN, parentAbsolutName)) {
				return;
			}

			String parentName = parentFolder.getName();

			if (entityName.equals(BIN_FOLDER_NAME)) {
				// bin folder is usually next to src folder
				resolveSourceFolder(parentFolder, result);
			} else if (entityName.equals(CLASSES_FOLDER_NAME)) {
				// standard maven folder structure
				resolveSourceFolder(parentFolder, result);
				// sbt places classes one level deeper under a scala-version folder, so the walk
				// skips that folder before looking for target.
				if (parentName.startsWith(SCALA_FOLDERS_PREFIX)) {
					parentFolder = parentFolder.getParentFile();
					parentName = parentFolder.getName();
				}
				if (parentName.equals(TARGET_FOLDER_NAME)) {
					parentFolder = parentFolder.getParentFile();
					resolveSourceFolder(parentFolder, result);
				}
			} else if (parentName.equals(PRODUCTION_FOLDER_NAME)) {
				// standard IntelliJ folder structure
				parentFolder = parentFolder.getParentFile();
				if (parentFolder != null) {
					parentName = parentFolder.getName();
					if (parentName.equals(OUT_FOLDER_NAME)) {
						parentFolder = parentFolder.getParentFile();
						if (parentFolder != null) {
							resolveSourceFolder(parentFolder, result);
						}
					}
				}
			}
		}
	}

	/**
	 * Readable folders only. Adds the folder and recurses into its src and app children, which
	 * widen the same way, and adds main plus each direct subfolder of main. For example, project
	 * yields project, project/src, project/src/main and project/src/main/java when these exist.
	 */
	protected void resolveSourceFolder(File srcFolder, Collection<File> target) {
		if (!isAccessibleFolder(srcFolder)) {
			return;
		}
		target.add(srcFolder);
		resolveSourceFolder(new File(srcFolder, SRC_FOLDER_NAME), target);
		resolveSourceFolder(new File(srcFolder, APP_FOLDER_NAME), target);
		File mainFolder = new File(srcFolder, MAIN_FOLDER_NAME);
		if (isAccessibleFolder(mainFolder)) {
			target.add(mainFolder);
			File[] langFolders = mainFolder.listFiles();
			if (langFolders != null) {
				for (File subFolder : langFolders) {
					if (isAccessibleFolder(subFolder)) {
						target.add(subFolder);
					}
				}
			}
		}
	}

	/**
	 * Looks only in the jar's own folder and adds each candidate that is readable, so both -src
	 * and -sources jars can be searched.
	 */
	private void resolveSourceJars(File parentFolder, String baseName, Collection<File> jarFiles) {
		String srcName = baseName + SRC_JAR_POSTFIX + ".jar";
		String sourcesName = baseName + SOURCES_JAR_POSTFIX + ".jar";
		File srcFile = new File(parentFolder, srcName);
		File sourcesFile = new File(parentFolder, sourcesName);
		if (isAccessibleFile(srcFile)) {
			jarFiles.add(srcFile);
		}
		if (isAccessibleFile(sourcesFile)) {
			jarFiles.add(sourcesFile);
		}
	}

	protected void resolveRecursiveDirectory(File folder, Set<File> result) {
		resolveRecursiveDirectory(folder, result, RECURSIVE_SEARCH_DEPTH);
	}

	/**
	 * Depth 5 adds the start folder, and each subfolder is visited with one less, so folders at
	 * depth 1 are added but their children are not.
	 */
	private void resolveRecursiveDirectory(File folder, Set<File> result, int depth) {
		if (depth <= 0) {
			return;
		}
		if (isAccessibleFolder(folder)) {
			result.add(folder);

			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files) {
					if (isAccessibleFolder(file)) {
						resolveRecursiveDirectory(file, result, depth - 1);
					}
				}
			}
		}
	}

	/**
	 * Readability is the only test, so this holds for both files and folders.
	 */
	protected static boolean isAccessibleFile(File file) {
		return file.canRead();
	}

	/**
	 * Readable and a directory; a readable plain file fails.
	 */
	private static boolean isAccessibleFolder(File folder) {
		return isAccessibleFile(folder) && folder.isDirectory();
	}

	private static boolean isMerlinPath(String path) {
		return path != null && path.startsWith("@@MER-");
	}
}
