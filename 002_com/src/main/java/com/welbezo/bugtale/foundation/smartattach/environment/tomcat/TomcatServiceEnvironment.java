/*
 * Attaches the agent to Tomcat running as a Windows service by editing the multi-valued Options
 * entry under the fixed Tomcat7 ProcRun Java registry key instead of a script. Attach and detach
 * each read the list, then add or remove the arguments from getTakipiActivationArgs. They write
 * back only when something changed, so repeated calls leave the value as it is and still report
 * success.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.tomcat;

import com.welbezo.bugtale.foundation.smartattach.SmartAttachLogger;
import com.welbezo.bugtale.foundation.util.OSUtil;
import com.welbezo.bugtale.foundation.util.WinOSUtil;

import java.io.File;
import java.util.List;

public class TomcatServiceEnvironment extends TomcatEnvironment {
	
	private static final WinOSUtil.RegistryKeyRoot KEY_ROOT = WinOSUtil.RegistryKeyRoot.REG_SRCH_ROOT_LOCAL_MACHINE; 
	private static final String KEY_PATH = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\ProcRun 2.0\\Tomcat7\\Parameters\\Java";
	private static final String KEY_NAME = "Options";
	
	public TomcatServiceEnvironment(File rootDir) {
		super(rootDir);
	}
	
	@Override
	protected boolean doAttachAgent() {
	
		// A null read means the value could not be fetched, and the attach fails without writing.
		// Example: if the list already holds argument A and the agent needs A and B, only B is
		// appended and then the list is written.
		List<String> tomcatJavaArgs = OSUtil.getRegistryKeyMultiValue(KEY_ROOT, KEY_PATH, KEY_NAME);
		if (tomcatJavaArgs == null) {
			SmartAttachLogger.info("Getting tomcat java options value failed, can't attach takipi.");
			return false;
		}
		
		List<String> takipiArgs = getTakipiActivationArgs();
		boolean changedFlag = false;
		
		for (String arg : takipiArgs) {
			
			if (!tomcatJavaArgs.contains(arg)) {
				
				tomcatJavaArgs.add(arg);
				changedFlag = true;
			}
		}
		
		if (changedFlag) {
			return OSUtil.setRegistryKeyMultiValue(KEY_ROOT, KEY_PATH, KEY_NAME, tomcatJavaArgs);
		} else {
			SmartAttachLogger.info("Takipi already attached to tomcat service (registry).");
			return true;
		}
	}

	@Override
	protected boolean doDetachAgent() {

		List<String> tomcatJavaOptions = OSUtil.getRegistryKeyMultiValue(KEY_ROOT, KEY_PATH, KEY_NAME);
		if (tomcatJavaOptions == null) {
			SmartAttachLogger.info("Getting tomcat java options value failed, can't detach takipi.");
			return false;
		}
		
		List<String> takipiArgs = getTakipiActivationArgs();
		boolean changedFlag = false;
		
		for (String arg : takipiArgs) {
			
			if (tomcatJavaOptions.contains(arg)) {
				
				// List.remove drops one occurrence per argument. If no argument was present, the
				// registry is left untouched and the call still reports success.
				tomcatJavaOptions.remove(arg);
				changedFlag = true;
			}
		}
		
		if (changedFlag) {
			return OSUtil.setRegistryKeyMultiValue(KEY_ROOT, KEY_PATH, KEY_NAME, tomcatJavaOptions);
		} else {
			SmartAttachLogger.info("Takipi already detached from tomcat service (registry).");
			return true;
		}
	}
	
	@Override
	public int getDetectionCode() {
		return 435;
	}

	@Override
	public int getAttachSuccessCode() {
		return 436;
	}

	@Override
	public int getAttachFailCode() {
		return 437;
	}

	@Override
	public int getDetachSuccessCode() {
		return 438;
	}

	@Override
	public int getDetachFailCode() {
		return 439;
	}

	@Override
	public String getReportsExtraData() {
		return "TomcatServiceEnvironment (registry)";
	}

	@Override
	public String toString() {
		return "TomcatServiceEnvironment (registry)";
	}
}
