package com.welbezo.bugtale.foundation.smartattach.environment;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.smartattach.SmartAttachReporter;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.smartattach.script.ScriptFactory;
import com.welbezo.bugtale.foundation.util.FileUtil;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ServerEnvironment {

	/**
	 * Attempts to locate an insertion marker in the targeted file and places the agent activation code there.
	 * 
	 * @return true if operation succeeded
	 */
	protected boolean addTakipiCodeToFile(File targetFile) {

		if(!OSUtil.isValidFile(targetFile)) {
			SmartAttachLogger.warn(targetFile.getAbsolutePath() + " doesn't exist, can't attach takipi.");
			SmartAttachReporter.report(411, targetFile.getAbsolutePath());
			return false;
		}

		MutableScript script = ScriptFactory.fromFile(targetFile);

		String startMarker = getTakipiStartMarker(script);

		if(script.contains(startMarker)) {
			SmartAttachLogger.info("Takipi already attached to " + targetFile.getAbsolutePath());
			SmartAttachReporter.report(410, targetFile.getAbsolutePath());
			return true;
		}

		if(attachTakipiToScript(script)) {

			boolean writeRes = FileUtil.writeToFile(script.getContent(), targetFile);

			if(!writeRes) {
				SmartAttachLogger.error("Failed writing to " + targetFile.getAbsolutePath());
				SmartAttachReporter.report(412, targetFile.getAbsolutePath());
			}
			
			return writeRes;
		}

		SmartAttachLogger.info("Couldn't attach takipi code to " + targetFile.getAbsolutePath() + ", insertion marker not found");
		SmartAttachReporter.report(413, targetFile.getAbsolutePath());
		return false;
	}
	
	/**
	 * Attempts to locate takipi activation code between takipi markers in the target file and remove it.
	 */
	protected boolean removeTakipiCodeFromFile(File targetFile) {
		
		if(!OSUtil.isValidFile(targetFile)) {
			SmartAttachLogger.warn(targetFile.getAbsolutePath() + " doesn't exist, can't detach takipi.");
			SmartAttachReporter.report(414, targetFile.getAbsolutePath());
			return false;
		}
		
		MutableScript script = ScriptFactory.fromFile(targetFile);
		
		String startMarker = getTakipiStartMarker(script);
		String endMarker = getTakipiEndMarker(script);
		
		boolean markersFound = script.removeBetweenMarkers(startMarker, endMarker);
		
		if(!markersFound) {
			SmartAttachLogger.warn("Takipi markers not found in " + targetFile.getAbsolutePath());
			SmartAttachReporter.report(416, targetFile.getAbsolutePath());
			return false;
		}
		
		boolean writeRes = FileUtil.writeToFile(script.getContent(), targetFile);
		
		if(!writeRes) {
			SmartAttachLogger.error("Failed writing to " + targetFile.getAbsolutePath());
			SmartAttachReporter.report(415, targetFile.getAbsolutePath());
		}
		
		return writeRes;
	}
	
	/**
	 * Returns the Takipi code, in the script's language, that will activate the Takipi Agent,
	 * enclosed with Takipi markers on separate lines.
	 */
	protected String getInjectionCode(MutableScript script, String takipiActivationCode) {
		StringBuilder res = new StringBuilder();
		
		res.append(getTakipiStartMarker(script));
		res.append(FileUtil.LINE_SEP);
		res.append(getTakipiMarkerInfo(script));
		res.append(FileUtil.LINE_SEP);
		res.append(takipiActivationCode);
		res.append(FileUtil.LINE_SEP);
		res.append(getTakipiEndMarker(script));
		
		return res.toString();
	}
	
	private String getTakipiStartMarker(MutableScript script) {
		return script.createCommentedLine("Takipi auto-generated code. Do not edit manually.");
	}
	
	private String getTakipiMarkerInfo(MutableScript script) {
		return script.createCommentedLine("See www.takipi.com/devcenter for more info.");
	}
	
	private String getTakipiEndMarker(MutableScript script) {
		return script.createCommentedLine("Takipi auto-generated code end.");
	}

	protected String getTakipiAgentLib() {
		return "-agentlib:TakipiAgent";
	}
	
	protected String getSmartAttachParam() {
		return "-Dtakipi.smart.attach=true";
	}
	
	protected String getTakipiAgentInjection() {
		return getTakipiAgentInjection(true);
	}
	
	protected String getTakipiAgentInjection(boolean useSmartAttachFlag) {
		StringBuilder res = new StringBuilder();
		res.append(getTakipiAgentLib());
		
		if(useSmartAttachFlag) {
			res.append(' ');
			res.append(getSmartAttachParam());
		}
		
		return res.toString();
	}
	
	protected List<String> getTakipiAgentArgs() {
		return getTakipiAgentArgs(true);
	}
	
	protected List<String> getTakipiAgentArgs(boolean useSmartAttachFlag) {
		List<String> res = new ArrayList<String>();
        res.add(getTakipiAgentLib());
        
        if(useSmartAttachFlag) {
        	res.add(getSmartAttachParam());
        }
        
        return res;
	}
	
	protected abstract boolean attachTakipiToScript(MutableScript script);
	
	protected abstract boolean doAttachAgent() throws IOException;

	protected abstract boolean doDetachAgent() throws IOException;

	public boolean attachAgent() {
		try {
			return doAttachAgent();
		} catch (Exception e) {
			SmartAttachLogger.error("Takipi attach failed for " + this.toString() + " - " + e.getMessage(), true);
			return false;
		} 
	}
	
	public boolean detachAgent() {
		try {
			return doDetachAgent();
		} catch (Exception e) {
			SmartAttachLogger.error("Takipi detach failed for " + this.toString() + " - " + e.getMessage(), true);
			return false;
		} 
	}
	
	public abstract int getDetectionCode();
	
	public abstract int getAttachSuccessCode();
	
	public abstract int getAttachFailCode();
	
	public abstract int getDetachSuccessCode();
	
	public abstract int getDetachFailCode();
	
	public abstract String getReportsExtraData();
}
