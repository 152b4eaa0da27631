package com.welbezo.bugtale.service.dotnet;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.process.ProcessInterface;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IlSpyDecompiler
{
	private static final Logger logger = LoggerFactory.getLogger(IlSpyDecompiler.class);

	private static final String ILSPY_PROPERTY = "takipi.dn.decompiler";
	private static final String ILSpyPath = System.getProperty(ILSPY_PROPERTY);
	private static final String ILSPY_EXTRACT_FOLDER_NAME = "ilspycmd";
	private static final String BUNDLE_EXTRACT_ENV_VARIABLE = "DOTNET_BUNDLE_EXTRACT_BASE_DIR";
	private static final int EXIT_CODE_SUCCESS = 0;
	private static final int EXIT_CODE_LibHostAppRootFindFailure = 0x8000809A;
	private static String ILSPY_EXTRACT_PATH = null;

	public static void initialize()
	{
		ILSPY_EXTRACT_PATH = ServiceWorkFolders.DN_METADATA + File.separator + ILSPY_EXTRACT_FOLDER_NAME;
		File ilSpyExtractedDirectory = new File(ILSPY_EXTRACT_PATH);
		try
		{
			// Clears whatever an earlier run extracted; if that fails, the error is only logged.
			FileUtils.deleteDirectory(ilSpyExtractedDirectory);
		}
		catch(IOException e)
		{
			logger.error("Failed to initialize ILSpyDecompiler. Decompilations might fail");
		}
	}

	public static String decompile(String targetPe, long checksum)
	{
		logger.info("Decompiling using ILSpy: {}", targetPe);
		String decompileOutputDir = ServiceWorkFolders.DN_DECOMPILER_OUTPUT + File.separator + checksum;
		File dir = new File(decompileOutputDir);
		dir.mkdirs();
		String[] command = new String[] {ILSpyPath, targetPe, "-o", decompileOutputDir, "-p", "-usepdb"};
		boolean fastProcessTermination = false;
		ProcessInterface processInterface = new ProcessInterface(fastProcessTermination);
		// The .NET single-file host extracts its bundled files under this folder, which keeps them
		// where initialize and the failure branch below can delete them.
		processInterface.addEnv(BUNDLE_EXTRACT_ENV_VARIABLE, ILSPY_EXTRACT_PATH);

		LoggerOutputStream loggerOutputStream = null;
		LoggerOutputStream loggerErrorStream = null;
		try
		{
			loggerOutputStream = new LoggerOutputStream(logger, LoggerOutputStream.LogLevel.INFO);
			loggerErrorStream = new LoggerOutputStream(logger, LoggerOutputStream.LogLevel.ERROR);
			// Tool stdout is logged at INFO and stderr at ERROR; both streams are closed in
			// finally.
			int exitCode = processInterface.run(command, loggerOutputStream, loggerErrorStream, null);
			if(exitCode == EXIT_CODE_SUCCESS)
			{
				return decompileOutputDir;
			}
			else if(exitCode == EXIT_CODE_LibHostAppRootFindFailure)
			{
				// For this exit code the extraction folder is removed, so the next run extracts
				// again; the call still returns null.
				File ilSpyExtractedDirectory = new File(ILSPY_EXTRACT_PATH);
				FileUtils.deleteDirectory(ilSpyExtractedDirectory);
				logger.warn("Decompilation failed. Error: LibHostAppRootFindFailure. Deleting extracted directory. Command: {}", Arrays.toString(command));
			}
			else
			{
				logger.error("Error decompiling. Command: {}, exit code: {}", Arrays.toString(command), exitCode);
			}
		}
		catch(Exception e)
		{
			logger.error("Error decompiling. Command: {}", command, e);
		}
		finally
		{
			IOUtil.closeQuietly(loggerOutputStream);
			IOUtil.closeQuietly(loggerErrorStream);
		}

		return null;
	}
}
