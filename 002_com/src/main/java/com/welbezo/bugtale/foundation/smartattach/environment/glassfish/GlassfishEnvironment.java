/*
 * Holds one detected Glassfish install, made of its root directory and its domain config files,
 * and edits those files to add or remove JVM options that load the agent. doAttachAgent and
 * doDetachAgent run the base class's per-file add and remove on each config file.
 * attachTakipiToScript builds two jvm-options elements wrapped in comment markers and places them
 * using a line pattern that matches the opening of java-config. Equality, hash and report data all
 * rest on the root directory alone.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.glassfish;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.util.FileUtil;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.util.Collection;

public class GlassfishEnvironment extends ServerEnvironment {
	
	private final File rootDir;
	private final Collection<File> configFiles;
	
	public GlassfishEnvironment(File root, Collection<File> configFiles) {
		this.rootDir = root;
		this.configFiles = configFiles;
	}
	
	private String getTakipiActivationCode() {
		
		if(OSUtil.isWindows()) {
			SmartAttachLogger.warn("Glassfish environment not supported on Windows");
			// On Windows the activation code is empty, so a successful insertion still writes the
			// marker comments but no options between them.
			return "";
		}
		
		StringBuilder res = new StringBuilder();
		res.append("<jvm-options>" + getTakipiAgentLib() + "</jvm-options>");
		res.append(FileUtil.LINE_SEP);
		res.append("<jvm-options>" + getSmartAttachParam() + "</jvm-options>");
		
		return res.toString();
	}
	
	private String getInjectionMarker() {
		// A regex that matches a whole line containing an opening java-config tag with anything
		// after it. It is passed to insertAfterMarker as the line to find.
		return "^.*\\<java-config.*$";
	}
	
	@Override
	protected boolean attachTakipiToScript(MutableScript script) {
		String injectionCode = getInjectionCode(script, getTakipiActivationCode());
		return script.insertAfterMarker(getInjectionMarker(), injectionCode);
	}

	@Override
	protected boolean doAttachAgent() {
		
		boolean success = false;
		
		// Every file is tried even after a failure. The result is true when at least one file was
		// written or already held the start marker.
		for(File f : configFiles) {
			if(addTakipiCodeToFile(f)) {
				success = true;
			}
		}
		
		return success;
	}

	@Override
	protected boolean doDetachAgent() {
		
		boolean success = false;
		
		for(File f : configFiles) {
			if(removeTakipiCodeFromFile(f)) {
				success = true;
			}
		}
		
		return success;
	}
	
	@Override
	public boolean equals(Object other) {

		if(other == null) return false;

		if(!(other instanceof GlassfishEnvironment)) {
			return false;
		}

		GlassfishEnvironment otherGlassEnvironment = (GlassfishEnvironment)other;

		// Two environments with the same root are equal whatever their config files, so a set
		// keeps only one per root.
		return this.rootDir.equals(otherGlassEnvironment.rootDir);
	}

	@Override
	public int hashCode() {
		return this.rootDir.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("GlassfishEnvironment (");
		res.append(rootDir.getAbsolutePath());
		res.append(")");
		return res.toString();
	}

	@Override
	public int getDetectionCode() {
		return 460;
	}

	@Override
	public int getAttachSuccessCode() {
		return 461;
	}

	@Override
	public int getAttachFailCode() {
		return 462;
	}

	@Override
	public int getDetachSuccessCode() {
		return 463;
	}

	@Override
	public int getDetachFailCode() {
		return 464;
	}
	
	@Override
	public String getReportsExtraData() {
		return rootDir.getAbsolutePath();
	}
}
