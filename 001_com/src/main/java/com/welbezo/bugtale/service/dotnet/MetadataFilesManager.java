package com.welbezo.bugtale.service.dotnet;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.providers.MethodMetadataVisitor;
import com.welbezo.bugtale.service.providers.SourceCodeProvider;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlite;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteConnection;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqlitePreparedStatement;
import com.welbezo.common.consts.GlobalConstants;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.util.DotnetUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.date.DateUtil;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TLongSet;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataFilesManager
{
	private static final String DECOMPILER_SOURCE_FILES = "cs";
	private static final String DECOMPILER_LINES_FILES = ".lns";
	private static final String DECOMPILER_WARNINGS_FILE = "warnings.log";
	private static final long TABLE_RETENTION_DAYS = 1;
	/**
	 * 86400000 ms is one day, and 2419200000 ms is 28 × 86400000, matching the *_DAYS constants;
	 * only the millisecond values are used.
	 */
	private static final long TABLE_RETENTION_MILLIS = 86400000L;
	private static final long FILE_RETENTION_DAYS = 28;
	private static final long FILE_RETENTION_MILLIS = 2419200000L;
	/**
	 * A line-map row needs at least a token, a method name and a pair count.
	 */
	private static final int MINIMUM_LINE_PARTS = 3;
	private static final Logger logger = LoggerFactory.getLogger(MetadataFilesManager.class);
	private static volatile MetadataFilesManager instance; // thread safe singleton pattern
	private final File metadataDir;
	private final File classesDbFile;
	private final File metadataFilesDir;

	public static MetadataFilesManager getInstance()
	{
		// Practicing Double-Checked Locking Pattern
		if(instance == null)
		{
			synchronized(MetadataFilesManager.class)
			{
				if(instance == null)
				{
					instance = new MetadataFilesManager();
				}
			}
		}
		return instance;
	}

	private MetadataFilesManager()
	{
		metadataDir = new File(ServiceWorkFolders.DN_METADATA);
		classesDbFile = new File(metadataDir, "classes.db");
		metadataFilesDir = new File(ServiceWorkFolders.DN_METADATA_FILES);
		metadataFilesDir.mkdirs();
		IlSpyDecompiler.initialize();
	}

	public void periodicClean()
	{
		try
		{
			BigInteger sizeOfDir = FileUtils.sizeOfDirectoryAsBigInteger(metadataDir);
			logger.info("periodicClean started. {} currently uses: {}", metadataDir.getAbsolutePath(), FileUtils.byteCountToDisplaySize(sizeOfDir));
			// The first set holds checksums whose tables are dropped; the second holds checksums
			// whose files are checked for age. A null result means the manager failed, and nothing
			// is purged.
			Pair<TLongSet, TLongSet> tablesAndFilesToPurge = MetadataFilesRetentionPolicyManager.getInstance().
					tablesAndFilesToPurge(TABLE_RETENTION_MILLIS, FILE_RETENTION_MILLIS);
			if(tablesAndFilesToPurge == null)
			{
				logger.error("Periodic clean cancelled due to previous failure");
				return;
			}

			TLongSet tablesToPurge = tablesAndFilesToPurge.getFirst();
			TLongIterator tablesPeGuidChecksumIter = tablesToPurge.iterator();
			// One connection serves every drop and is closed even when a drop throws; the outer
			// catch then ends the whole clean.
			ZeuSqliteConnection classesConn = ZeuSqlite.getNewConnection(classesDbFile, false);
			try
			{
				while(tablesPeGuidChecksumIter.hasNext())
				{
					long tablePeGuidChecksum = tablesPeGuidChecksumIter.next();
					logger.info("Removing sources_{} table", tablePeGuidChecksum);
					ZeuSqlite.prepare(classesConn, MetadataSqlQueries.dropMetadataSourceTable(tablePeGuidChecksum)).execute();
				}
			}
			finally
			{
				ZeuSqlite.close(classesConn);
			}

			TLongSet filesToPurge = tablesAndFilesToPurge.getSecond();
			TLongIterator filesPeGuidChecksumIter = filesToPurge.iterator();
			// Cutoff timestamp: with now = 3000000000, the cutoff is 580800000. Only files
			// modified before it are deleted, so newer files with the same checksum stay.
			long retentionMillis = DateUtil.nowMillis() - FILE_RETENTION_MILLIS;
			while(filesPeGuidChecksumIter.hasNext())
			{
				long filePeGuidChecksum = filesPeGuidChecksumIter.next();
				File[] files = safeListMetadataFiles(filePeGuidChecksum);
				for(File file : files)
				{
					long lastModified = file.lastModified();
					if(lastModified < retentionMillis)
					{
						if(file.delete())
						{
							logger.info("MetadataFilesManager - Successfully removed file {} last used {}", file, lastModified);
						}
						else
						{
							logger.info("MetadataFilesManager - Failed removing file {} last used {}", file, lastModified);
						}
					}
				}
			}

			BigInteger sizeOfDirAfterCleanup = FileUtils.sizeOfDirectoryAsBigInteger(metadataDir);
			logger.info("Periodic clean ended. {} after cleanup uses: {}, saved: {}", metadataDir.getAbsolutePath(), FileUtils.byteCountToDisplaySize(sizeOfDirAfterCleanup),
					FileUtils.byteCountToDisplaySize(sizeOfDir.subtract(sizeOfDirAfterCleanup)));
		}
		catch(Exception e)
		{
			logger.error("Periodic clean failed.", e);
		}
	}

	public void addFile(AgentProto.PDotnetMetaDataFile dotnetMetadataFile)
	{
		String mdFilePath = dotnetMetadataFile.getPath();
		long peGuidChecksum = dotnetMetadataFile.getPeGuidChecksum();
		logger.info("Received metadata file: {} (guid checksum: {})", mdFilePath, peGuidChecksum);
		// Only the checksum and the agent pid are passed on; the file itself is not read here.
		MetadataFilesRetentionPolicyManager.getInstance().notifyNewFile(peGuidChecksum, dotnetMetadataFile.getAgentPid());
	}

	public SourceCodeProvider.SourceFile getSourceCode(String className, long peGuidChecksum)
	{
		// silent = true, because a miss is expected for a PE that has not been run through the
		// tool yet.
		SourceCodeProvider.SourceFile result = fetchSourceCodeFromDB(className, peGuidChecksum, true);
		if(result != null)
		{
			return result;
		}

		// Use synchronized block to limit the case to only one thread concurrently.
		// It happens only for PE's that we never run the decompiler on.
		// Otherwise, the source is ready in the classes-db.
		String decompilationSyncObject = (MetadataFilesManager.class.getCanonicalName() + "_" + peGuidChecksum).intern();
		synchronized(decompilationSyncObject)
		{
			// Next we check again if sources are now ready, and if not, then we should decompile.
			// Another thread might have already done that.
			result = fetchSourceCodeFromDB(className, peGuidChecksum, true);
			if(result != null)
			{
				return result;
			}

			File[] files = safeListMetadataFiles(peGuidChecksum);

			// Two files are expected, the PE and its .pdb; any other count returns null without
			// running the tool.
			if(files.length != 2)
			{
				logger.error("Unexpected amount {} of pe-files with checksum {}", files.length, peGuidChecksum);
				return null;
			}

			// Touch the files so the periodic clean does not purge a PE that is being decompiled.
			updateLastModified(files);

			File peFile = null;
			// The first name not ending in .pdb (ignoring case) is taken as the PE.
			for(File file : files)
			{
				if(!file.getName().toLowerCase().endsWith(".pdb"))
				{
					peFile = file;
					break;
				}
			}
			if(peFile == null)
			{
				logger.error("Unexpected state. All files with checksum {} are pdbs", peGuidChecksum);
				return null;
			}

			decompilePEFile(peFile.getAbsolutePath(), peGuidChecksum);
		}

		// This lookup runs outside the lock and is not silent, so a class still missing after the
		// run is logged as a warning.
		return fetchSourceCodeFromDB(className, peGuidChecksum, false);
	}

	private File[] safeListMetadataFiles(long peGuidChecksum)
	{
		File[] result = metadataFilesDir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// The trailing underscore keeps checksum 42 from matching names that start with
				// 420_.
				return name.startsWith(peGuidChecksum + "_") && DotnetUtil.isDotnetMetadataFile(name);
			}
		});

		// listFiles returns null when the folder is missing or unreadable; an empty array lets
		// callers loop without a check.
		if(result == null)
		{
			return new File[0];
		}

		return result;
	}

	private void decompilePEFile(String path, long peGuidChecksum)
	{
		String decompilerResultDir = IlSpyDecompiler.decompile(path, peGuidChecksum);
		// A null result means the tool failed, so no table is created and nothing is stored.
		if(Strings.isNullOrEmpty(decompilerResultDir))
		{
			logger.warn("Decompilation failed for {}.", path);
			return;
		}
		File resultDir = new File(decompilerResultDir);
		ZeuSqliteConnection classesConn = ZeuSqlite.getNewConnection(classesDbFile, false);
		try
		{
			ZeuSqlite.prepare(classesConn, MetadataSqlQueries.createMetadataSourceTable(peGuidChecksum)).execute();
		}
		finally
		{
			ZeuSqlite.close(classesConn);
		}

		ZeuSqliteBatch classesBatch = ZeuSqliteBatch.create(classesDbFile, MetadataSqlQueries.addMetadataSourceAndLines(peGuidChecksum), Long.MAX_VALUE);
		if(classesBatch == null)
		{
			logger.error("Unable to create classes batch. Decompilation results are ignored for PE: " + path);
			return;
		}

		Collection<File> csFiles = FileUtils.listFiles(resultDir, new String[] {DECOMPILER_SOURCE_FILES}, true);
		// The +1 skips the separator after the folder: the folder /out/42 has length 7, giving 8.
		int resultDirLen = resultDir.getPath().length() + 1;
		try
		{
			for(File file : csFiles)
			{
				// cut the results dir and the extension from the full path,
				// then turn windows separators and dots into '/'
				String className = file.getPath().substring(resultDirLen, file.getPath().lastIndexOf(".cs")).replace('\\', '/').replace('.', '/');
				Pair<String, String> sourceAndLines = readClassSourceAndLines(file);

				ZeuSqlitePreparedStatement statement = classesBatch.getStatement();
				statement.setString(1, className);
				statement.setString(2, sourceAndLines.getFirst());
				statement.setString(3, sourceAndLines.getSecond());
				classesBatch.addBatch();
			}
		}
		catch(Exception e)
		{
			logger.error("Error during batch insert of source and lines", e);
		}
		finally
		{
			// Runs even after an exception in the loop; a null result is only logged.
			if(classesBatch.flushAndClose() == null)
			{
				logger.error("decompilePEFile - flushAndClose failed");
			}
		}

		// Warnings are read before the output folder is deleted below.
		logWarnings(resultDir, peGuidChecksum);

		try
		{
			// After the insert, only classes.db serves later lookups for this PE.
			FileUtils.deleteDirectory(resultDir);
			logger.debug("Successfully deleted decompilation result dir: {}", resultDir);
		}
		catch(IOException e)
		{
			logger.error("Failed deleting decompilation result dir: {}", resultDir, e);
		}
	}

	private Pair<String, String> readClassSourceAndLines(File csFile)
	{
		// A read failure leaves an empty string and the row is still inserted;
		// fetchSourceCodeFromDB treats empty source as a miss.
		String source = "";
		try
		{
			source = FileUtils.readFileToString(csFile, GlobalConstants.DEFAULT_CHARSET);
		}
		catch(IOException e)
		{
			logger.error("Failed during readFileToString for source of file: {}", csFile, e);
		}

		// Bar.Baz.cs maps to Bar.Baz.lns in the same folder; if that file is absent, lines stay
		// empty.
		String fileName = csFile.getName().substring(0, csFile.getName().lastIndexOf(".")) + DECOMPILER_LINES_FILES;
		File lnsFile = new File(csFile.getParentFile(), fileName);
		String lines = "";

		try
		{
			if(lnsFile.exists())
				lines = FileUtils.readFileToString(lnsFile, GlobalConstants.DEFAULT_CHARSET);
		}
		catch(IOException e)
		{
			logger.error("Failed during readFileToString for lines of file: {}", lnsFile, e);
		}

		return Pair.of(source, lines);
	}

	private SourceCodeProvider.SourceFile fetchSourceCodeFromDB(String className, long peGuidChecksum, boolean silent)
	{
		String source;
		ZeuSqliteConnection classesConn = ZeuSqlite.getNewConnection(classesDbFile, false);
		try
		{
			ZeuSqlite.prepare(classesConn, MetadataSqlQueries.createMetadataSourceTable(peGuidChecksum)).execute();

			// Strip generic arity (`1) and nested class suffix ($Inner) to get the stored class name
			String simpleClassName = removeGenericSuffix(className);
			simpleClassName = removeNestedSuffix(simpleClassName);

			source = ZeuSqlite
				.prepare(classesConn, MetadataSqlQueries.getMetadataSourceQuery(peGuidChecksum))
				.withString(simpleClassName)
				.fetchStringOrElse(null, null);
		}
		finally
		{
			ZeuSqlite.close(classesConn);
		}

		// Null and empty source both count as a miss; only silent = false logs it.
		if(Strings.isNullOrEmpty(source))
		{
			if(!silent)
				logger.warn("No source found for className: {}", className);
			return null;
		}

		// The result carries the caller's full class name, not the stripped lookup key.
		return new SourceCodeProvider.SourceFile(className, source);
	}

	public List<Pair<Integer, Integer>> buildOffsetsList(String className, MethodNode methodNode, long peGuidChecksum)
	{
		List<Pair<Integer, Integer>> result = Lists.newArrayList();
		MethodMetadataVisitor methodMetadataVisitor = new MethodMetadataVisitor();

		methodNode.accept(methodMetadataVisitor);

		// With -1 the method returns the empty list without touching the database.
		int methodToken = methodMetadataVisitor.getMethodToken();

		if(methodToken == -1)
			return result;

		ZeuSqliteConnection classesConn = ZeuSqlite.getNewConnection(classesDbFile, false);
		String simpleClassName = removeGenericSuffix(className);
		simpleClassName = removeNestedSuffix(simpleClassName);
		String rawLines;
		try
		{
			rawLines = ZeuSqlite
				.prepare(classesConn, MetadataSqlQueries.getMetadataLinesQuery(peGuidChecksum))
				.withString(simpleClassName)
				.fetchStringOrElse(null, null);
		}
		finally
		{
			ZeuSqlite.close(classesConn);
		}

		if(Strings.isNullOrEmpty(rawLines))
		{
			logger.error("No lines found for className: {}", className);
			return result;
		}

		// Each row is: token, method name, pair count, then that many instruction/line pairs,
		// split on single whitespace characters. With token 7 and method Run, the row 7 Run 2 0 10
		// 5 12 gives [(0,10),(5,12)].
		String[] lines = rawLines.split("\n");

		for(String line : lines)
		{
			String[] parts = line.split("\\s");

			if(parts.length < MINIMUM_LINE_PARTS)
			{
				logger.error("Unrecognized lines format for className: {}", className);
				// A malformed row is skipped; the rest are still scanned.
				continue;
			}

			if(!parts[0].equals(Integer.toString(methodToken)) || !parts[1].equals(methodNode.name))
				continue;

			int count = Integer.parseInt(parts[2]);
			int currPart = 3;

			for(int i = 0; i < count; i++)
			{
				int instruction = Integer.parseInt(parts[currPart++]);
				int newLine = Integer.parseInt(parts[currPart++]);

				result.add(Pair.of(instruction, newLine));
			}

			// Only the first row matching both token and name is used.
			break;
		}

		return result;
	}

	private void updateLastModified(File[] files)
	{
		// Every file gets the same current timestamp, which puts it inside periodicClean's 28-day
		// window again.
		long nowMillis = DateUtil.nowMillis();

		for(File file : files)
		{
			if(!file.setLastModified(nowMillis))
			{
				logger.warn("setLastModified for file failed. This might cause metadata file to be deleted even though it is still relevant: {}", file);
			}
		}
	}

	private void logWarnings(File resultDir, long guid)
	{
		File warningsFile = new File(resultDir, DECOMPILER_WARNINGS_FILE);
		if(warningsFile.canRead())
		{
			try
			{
				String warnings = FileUtils.readFileToString(warningsFile, GlobalConstants.DEFAULT_CHARSET);
				logger.warn("Decompilation warnings for " + guid + ".");
				logger.warn(warnings);
			}
			catch(IOException e)
			{
				logger.error("Failed during readFileToString for warnings of file: {}", warningsFile, e);
			}
		}
	}

	private String removeNestedSuffix(String className)
	{
		// Drops everything from the first $: Outer$Inner$Deep becomes Outer.
		return className.replaceAll("\\$.*", "");
	}

	private String removeGenericSuffix(String className)
	{
		// Removes each backtick followed by digits: Map`2$Entry becomes Map$Entry, which
		// removeNestedSuffix then cuts to Map.
		return className.replaceAll("`[0-9]+", "");
	}
}
