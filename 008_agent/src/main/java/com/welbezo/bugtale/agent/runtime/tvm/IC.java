/*
 * Caches one IM per method of a class, keyed by name and descriptor, and hands each one the local
 * name mapped to its method name. The mappings come from "method:local" strings; invalid() returns
 * a shared instance built with class version 49 and no method cache.
 */
package com.welbezo.bugtale.agent.runtime.tvm;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument2.AbstractFrame;

import java.util.HashMap;

public class IC {
	private static final IC INVALID = new IC();
	private final HashMap methodCache;
	private final HashMap localNames;
	private final ClassVersion classVersion;

	public IC(ClassVersion classVersion, String[] nameMappings) {
		this.methodCache = new HashMap();
		this.localNames = parseNameMappings(nameMappings);
		this.classVersion = classVersion;
	}

	private IC() {
		this.methodCache = null;
		this.classVersion = new ClassVersion(49);
		this.localNames = new HashMap();
	}

	public static IC invalid() {
		return INVALID;
	}

	public boolean shouldGenerateFrame() {
		return this.classVersion.shouldGenerateFrames();
	}

	public IM getMethod(String methodName, String methodDesc) {
		IM method;
		// Methods with the same name but different descriptors get separate IM objects yet share
		// one local name, which is null when the name is unmapped.
		if ((method = (IM) this.methodCache.get(AbstractFrame.keyOf(methodName, methodDesc))) == null) {
			method = new IM((String) this.localNames.get(methodName));
			this.methodCache.put(AbstractFrame.keyOf(methodName, methodDesc), method);
		}

		return method;
	}

	// each entry has the form "method:local"
	private static HashMap parseNameMappings(String[] nameMappings) {
		HashMap mappings = new HashMap();
		if (nameMappings == null) {
			return mappings;
		} else {
			int length = nameMappings.length;

			for (int index = 0; index < length; ++index) {
				String mapping;
				int separator;
				// Splits at the first colon and needs text on both sides: "run:i" maps run to i,
				// while ":i" and "run:" are logged and skipped. For a repeated method name the
				// later entry wins.
				if ((separator = (mapping = nameMappings[index]).indexOf(':')) > 0 && separator + 1 < mapping.length()) {
					mappings.put(mapping.substring(0, separator), mapping.substring(separator + 1));
				} else {
					LoggerUtil.warn("Unable to parse the method and local names: " + mapping);
				}
			}

			return mappings;
		}
	}
}
