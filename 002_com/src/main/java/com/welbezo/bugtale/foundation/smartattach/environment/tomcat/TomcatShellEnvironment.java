/*
 * Attaches the agent for a Tomcat started by its catalina script by writing to the setenv script
 * path that OSUtil.getScriptPath builds from bin/setenv under the root. Attach creates that script
 * when it is absent, and detach treats an absent script as already detached. Equality rests on the
 * root alone, matching the inherited hashCode.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.tomcat;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.SmartAttachReporter;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.io.IOException;

public class TomcatShellEnvironment extends TomcatEnvironment {
	
	private final File setenvScriptFile;
	
	public TomcatShellEnvironment(File rootDir) {
		super(rootDir);
		setenvScriptFile = new File(rootDir, OSUtil.getScriptPath("bin/setenv"));
	}
	
	@Override
	protected boolean doAttachAgent() throws IOException {

		// A missing script is reported with 421 and created empty before the code is added. An I/O
		// error while creating it propagates as the declared IOException.
		if (!OSUtil.isValidFile(setenvScriptFile)) {
			
			SmartAttachLogger.info(setenvScriptFile.getName() + " doesn't exist, creating");
			SmartAttachReporter.report(421, rootDir.getAbsolutePath());
			
			setenvScriptFile.createNewFile();
		}
		
		return addTakipiCodeToFile(setenvScriptFile);
	}
	
	@Override
	protected boolean doDetachAgent() {
		
		// Without the script there is nothing to remove, so after reporting 426 the detach counts
		// as success.
		if (OSUtil.isValidFile(setenvScriptFile)) {
			
			return removeTakipiCodeFromFile(setenvScriptFile);
			
		} else {
			
			SmartAttachLogger.info(setenvScriptFile.getName() + " not found");
			SmartAttachReporter.report(426, rootDir.getAbsolutePath());
			
			return true;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof TomcatShellEnvironment)) {
			return false;
		}
		TomcatShellEnvironment otherTomcatEnvironment = (TomcatShellEnvironment) other;
		return this.rootDir.equals(otherTomcatEnvironment.rootDir);
	}

	@Override
	public int getDetectionCode() {
		return 420;
	}

	@Override
	public int getAttachSuccessCode() {
		return 422;
	}

	@Override
	public int getAttachFailCode() {
		return 423;
	}

	@Override
	public int getDetachSuccessCode() {
		return 424;
	}

	@Override
	public int getDetachFailCode() {
		return 425;
	}
	
	@Override
	public String getReportsExtraData() {
		return rootDir.getAbsolutePath();
	}
}
