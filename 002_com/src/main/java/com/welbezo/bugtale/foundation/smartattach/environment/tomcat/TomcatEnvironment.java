/*
 * Shared base for Tomcat environments keyed by their root directory: it builds a CATALINA_OPTS
 * line that carries the agent injection and appends it to a script, while subclasses choose which
 * file or registry value is edited. hashCode and toString read only the root.
 */
package com.welbezo.bugtale.foundation.smartattach.environment.tomcat;

import com.welbezo.bugtale.foundation.smartattach.environment.ServerEnvironment;
import com.welbezo.bugtale.foundation.smartattach.script.MutableScript;
import com.welbezo.bugtale.foundation.util.FileUtil;
import com.welbezo.bugtale.foundation.util.OSUtil;

import java.io.File;
import java.util.List;

public abstract class TomcatEnvironment extends ServerEnvironment {
	
	protected final File rootDir;

	public TomcatEnvironment(File rootDir) {
		this.rootDir = rootDir;
	}

	@Override
	protected String getInjectionCode(MutableScript script, String activationCode) {
		return super.getInjectionCode(script, activationCode) + FileUtil.LINE_SEP;
	}
	
	/**
	 * The Windows batch form expands %CATALINA_OPTS% with set. The shell form quotes the old value
	 * and the injection together, e.g. CATALINA_OPTS="$CATALINA_OPTS <injection>".
	 */
	private String getTakipiActivationCode() {
		if (OSUtil.isWindows()) {
			return "set CATALINA_OPTS=%CATALINA_OPTS% " + getTakipiAgentInjection();
		} else {
			return "CATALINA_OPTS=\"$CATALINA_OPTS " + getTakipiAgentInjection() + "\"";
		}
	}
	
	protected List<String> getTakipiActivationArgs() {
		return getTakipiAgentArgs();
	}
	
	@Override
	protected boolean attachTakipiToScript(MutableScript script) {
	
		// The line goes at the end so it extends CATALINA_OPTS after any earlier assignments, and
		// the method always reports success.
		String injectionCode = getInjectionCode(script, getTakipiActivationCode());

		script.insertAtEnd(injectionCode);
		
		return true;
	}
	
	@Override
	public int hashCode() {
		return rootDir.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TomcatEnvironment (");
		builder.append(rootDir.getAbsolutePath());
		builder.append(")");
		return builder.toString();
	}
}
