/*
 * Manages the agents' log folder: it records the folder's path, gathers files from it for upload,
 * cleans them up afterwards, and renames a dead agent's logs. The path is held in one static
 * volatile field that initAgentsFolder sets. Every other public method re-checks it through
 * validateAgentsFolder and does nothing, or returns an empty list, until it names a readable
 * directory. During collection, failedclass and rsclass files are rewritten through the ASM class
 * visitors into .demolished copies and the originals are removed, so only the sanitized copy is
 * uploaded. After an upload attempt, cleanUploadableFiles chooses what to delete by file kind, age
 * and upload outcome.
 */
package com.welbezo.bugtale.service.manager.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.SettingsManager;
import com.welbezo.common.sanitizer.visitors.DemolishorClassVisitor;
import com.welbezo.common.sanitizer.visitors.DemolishorClassWriter;
import com.welbezo.common.util.filesystem.FileUtil;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentLogManager {
	private static final Logger logger = LoggerFactory.getLogger(AgentLogManager.class);

	private static final String LOG_FILE_EXTENSION = "log";
	private static final String DEAD_LOG_FILE_EXTENSION = "dead";
	private static final String FAILED_CLASS_FILE_EXTENSION = "failedclass";
	private static final String RS_CLASS_FILE_EXTENSION = "rsclass";
	private static final String DEMOLISHED_FILE_EXTENSION = "demolished";

	private static final String LOG_FILE_FORMAT = "bugtale_agent.%s.log";
	private static final String DEAD_LOG_FILE_FORMAT = "bugtale_agent.%s.dead";

	private static final String SERVICE_LOG_FILE_FORMAT = "bugtale_service_agent.%s.log";
	private static final String DEAD_SERVICE_LOG_FILE_FORMAT = "bugtale_service_agent.%s.dead";


	/**
	 * Only initAgentsFolder writes this field, and readers copy it to a local first. Null means no
	 * folder is configured.
	 */
	private static volatile String agentsFolder;

	/**
	 * Stores the path even when it is null, which switches off every other method here. The result
	 * of mkdirs is not checked; if the folder is missing or unusable, validateAgentsFolder reports
	 * it later.
	 */
	public static void initAgentsFolder(String agentsFolder) {
		AgentLogManager.agentsFolder = agentsFolder;
		if (agentsFolder == null) {
			return;
		}

		try {
			File folder = new File(agentsFolder);
			folder.mkdirs();
		} catch (Exception e) {
			logger.error("Error creating agents log folder: {}.", agentsFolder, e);
		}
	}

	public static List<File> collectUploadableAgentFiles() {
		File agentsFolderFile = validateAgentsFolder();
		if (agentsFolderFile == null) {
			return Collections.emptyList();
		}

		try {
			// Lists only the top level of the folder, with no recursion, filtered to the five
			// extensions handled below.
			Collection<File> files =
					FileUtils.listFiles(agentsFolderFile, new String[]{LOG_FILE_EXTENSION, DEAD_LOG_FILE_EXTENSION, DEMOLISHED_FILE_EXTENSION, FAILED_CLASS_FILE_EXTENSION, RS_CLASS_FILE_EXTENSION}, false);
			List<File> result = Lists.newArrayList();
			for (File file : files) {
				// Unreadable files are skipped: they are neither uploaded nor deleted.
				if (!file.canRead()) {
					continue;
				}

				String fileName = file.getName();
				if (fileName.endsWith(LOG_FILE_EXTENSION) || fileName.endsWith(DEAD_LOG_FILE_EXTENSION) || fileName.endsWith(DEMOLISHED_FILE_EXTENSION)) {
					result.add(file);
				} else if (fileName.endsWith(FAILED_CLASS_FILE_EXTENSION) || fileName.endsWith(RS_CLASS_FILE_EXTENSION)) {
					File demolishedFile = createDemolishedClassFile(file);
					if (demolishedFile != null) {
						result.add(demolishedFile);
					}

					FileUtils.deleteQuietly(file);
				}
			}


			return result;
		} catch (Exception e) {
			logger.error("Error scanning agent log files.", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Cleans unneeded agent files and (optionally) uploaded agent files
	 *
	 * @param agentFiles           agent files that need to be cleaned up
	 * @param uploadedSuccessfully indicates whether or not the agent files were properly uploaded to the backend
	 */
	public static void cleanUploadableFiles(Collection<File> agentFiles, boolean uploadedSuccessfully) {
		for (File file : agentFiles) {
			String fileName = file.getName();
			// Log files are always kept. After a successful upload every other file is deleted.
			// After a failed upload, a .dead file is deleted only when it has not been modified in
			// the last 5 days, and a .demolished file only after 1 day; anything else is kept. For
			// example, a .demolished file last changed 3 days ago is deleted after a failed
			// upload, while a .dead file of the same age stays.
			if (fileName.endsWith(LOG_FILE_EXTENSION) || (!uploadedSuccessfully && !shouldCleanFile(file, DEAD_LOG_FILE_EXTENSION, 5) && !shouldCleanFile(file, DEMOLISHED_FILE_EXTENSION, 1))) {
				// If the file is a log file, or files could not be uploaded but the files still have a grace period, don't clean them
				continue;
			}

			FileUtils.deleteQuietly(file);
		}

		// Whatever the upload outcome, each of the two extensions is then passed separately to
		// FileUtil.deleteOldestFiles with the same configured maximum agents log folder size.
		File agentsFolder = validateAgentsFolder();
		if (agentsFolder != null) {
			FileUtil.FileDeletionResult demolishedResult = FileUtil.deleteOldestFiles(agentsFolder, DEMOLISHED_FILE_EXTENSION, SettingsManager.getInstance().getSettings().getMaxAgentsLogDirSize());
			FileUtil.FileDeletionResult deadLogResult = FileUtil.deleteOldestFiles(agentsFolder, DEAD_LOG_FILE_EXTENSION, SettingsManager.getInstance().getSettings().getMaxAgentsLogDirSize());
			logger.info("Agent log file cleanup finished. Sanitized classes: {}; Dead agent files: {}.", demolishedResult, deadLogResult);
		}
	}

	/**
	 * True only when the name has the given extension and the file was not modified within
	 * expirationDays days; a file with another extension is never cleaned by this check.
	 */
	private static boolean shouldCleanFile(File file, String extension, int expirationDays) {
		if (!file.getName().endsWith(extension)) {
			return false;
		}

		if (FileUtil.modifiedRecently(file, expirationDays, TimeUnit.DAYS)) {
			return false;
		}

		return true;
	}

	private static File createDemolishedClassFile(File originalFile) {
		// Dots are replaced in the file name only, for example "/a/Foo.failedclass" becomes
		// "/a/Foo_failedclass.demolished". Keeping the old extension in the name keeps a
		// failedclass and an rsclass copy of the same class apart.
		String demolishedName = originalFile.getName().replace('.', '_') + "." + DEMOLISHED_FILE_EXTENSION;
		File demolishedFile = new File(originalFile.getParentFile(), demolishedName);
		if (demolishedFile.exists()) {
			// If the demolished file already exists, do not create it again, but only return the
			// existing one (when readable).
			if (!demolishedFile.canRead()) {
				return null;
			}

			return demolishedFile;
		}

		try {
			// ASM's ClassReader reads the class bytes and replays them, with no reader flags,
			// through DemolishorClassVisitor into DemolishorClassWriter. The visitor receives the
			// service's default string converter and the configured maximum method size.
			byte[] classBytes = FileUtils.readFileToByteArray(originalFile);
			SimpleStringConverter converter = ServiceManager.getInstance().getDefaultConverter();
			DemolishorClassWriter dcw = new DemolishorClassWriter();
			DemolishorClassVisitor dcv = new DemolishorClassVisitor(dcw, converter, ServiceConfigHelper.maxDemolishedMethodSize());
			ClassReader cr = new ClassReader(classBytes);
			cr.accept(dcv, 0);
			byte[] demolishedBytes = dcw.toByteArray();
			FileUtils.writeByteArrayToFile(demolishedFile, demolishedBytes);
			return demolishedFile;
		} catch (Exception e) {
			// Returning null makes the caller leave the class out of the upload, but the caller
			// still deletes the original.
			logger.error("Unable to create sanitized version of {}: {}: {}.", new Object[]{originalFile, e.getClass().getSimpleName(), e.getMessage()});
			return null;
		}
	}

	public static void handleDeadAgent(long agentPid) {
		File agentsFolderFile = validateAgentsFolder();
		if (agentsFolderFile == null) {
			return;
		}

		// Each agent has two possible logs, the agent log and the service agent log. Both are
		// named from the PID's string form through the %s formats.
		AgentPid pid = new AgentPid(agentPid);
		Map<String, String> agentLogFiles = Maps.newHashMap();
		agentLogFiles.put(String.format(LOG_FILE_FORMAT, pid), String.format(DEAD_LOG_FILE_FORMAT, pid));
		agentLogFiles.put(String.format(SERVICE_LOG_FILE_FORMAT, pid), String.format(DEAD_SERVICE_LOG_FILE_FORMAT, pid));
		for (Map.Entry<String, String> files : agentLogFiles.entrySet()) {
			File logFile = new File(agentsFolderFile, files.getKey());
			File deadLogFile = new File(agentsFolderFile, files.getValue());

			try {
				if (!logFile.exists()) {
					// The agent probably wrote its output to the console, so there is no log file.
					logger.info("Agent log file {} doesn't exist; probably ran with output to console (PID: {}).", logFile.getName(), agentPid);
					continue;
				}

				// FileUtils.moveFile refuses to overwrite an existing destination, so an older
				// dead file for the same PID is removed first and the newest log replaces it.
				if (deadLogFile.exists()) {
					// If the old dead file still exists, delete it before renaming the current log file to the dead file.
					FileUtils.deleteQuietly(deadLogFile);
				}

				FileUtils.moveFile(logFile, deadLogFile);
			} catch (Exception e) {
				// A failure on one of the two files is logged, and the loop moves on to the other.
				logger.error("Error marking agent log file as dead (PID: {}; {} -> {}).", new Object[]{agentPid, logFile, deadLogFile, e});
			}
		}
	}

	private static File validateAgentsFolder() {
		try {
			// The volatile field is read once, so every check below sees the same path even if
			// initAgentsFolder runs concurrently.
			String localAgentsFolder = agentsFolder;
			if (localAgentsFolder == null) {
				logger.warn("Unable to validate agents log folder (folder is null).");
				return null;
			}

			File agentsFolderFile = new File(localAgentsFolder);
			// The checks run in order: existence, readability, then directory. The first one that
			// fails logs the reason and returns null, which callers treat as nothing to do.
			if (!agentsFolderFile.exists()) {
				logger.info("Agents log folder does not exist ({}).", localAgentsFolder);
				return null;
			}

			if (!agentsFolderFile.canRead()) {
				logger.info("Agents log folder cannot be read ({}).", localAgentsFolder);
				return null;
			}

			if (!agentsFolderFile.isDirectory()) {
				logger.info("Agents log folder is not a directory ({}).", localAgentsFolder);
				return null;
			}

			return agentsFolderFile;
		} catch (Exception e) {
			logger.error("Error validating agents log folder: {}.", agentsFolder, e);
			return null;
		}
	}

}
