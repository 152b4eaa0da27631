/*
 * Attaches or detaches the agent for a Tomcat install found through a tomcat*.conf file under conf
 * when no catalina startup script exists, by editing that conf file with the inherited add and
 * remove helpers.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.tomcat;

import java.io.File;

public class TomcatConfEnvironment extends TomcatEnvironment {
	
	private final File confFile;

	public TomcatConfEnvironment(File rootDir, File confFile) {
		super(rootDir);
		this.confFile = confFile;
	}

	@Override
	protected boolean doAttachAgent() {

		return addTakipiCodeToFile(confFile);
	}
	
	@Override
	protected boolean doDetachAgent() {

		return removeTakipiCodeFromFile(confFile);
	}

	/**
	 * Two instances are equal only when both the root and the conf file match. The inherited
	 * hashCode uses the root alone, which stays consistent because equal objects share a root.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof TomcatConfEnvironment)) {
			return false;
		}
		TomcatConfEnvironment otherTomcatEnvironment = (TomcatConfEnvironment) other;
		return this.rootDir.equals(otherTomcatEnvironment.rootDir) && 
			this.confFile.equals(otherTomcatEnvironment.confFile);
	}

	@Override
	public int getDetectionCode() {
		return 430;
	}

	@Override
	public int getAttachSuccessCode() {
		return 431;
	}

	@Override
	public int getAttachFailCode() {
		return 432;
	}

	@Override
	public int getDetachSuccessCode() {
		return 433;
	}

	@Override
	public int getDetachFailCode() {
		return 434;
	}
	
	@Override
	public String getReportsExtraData() {
		return rootDir.getAbsolutePath();
	}
}
