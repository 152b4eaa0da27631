/*
 * Builds string keys for contexts and holds the shared context limit. Keys join their parts with
 * '#', so joinKey("a/B", "run", "()V") gives "a/B#run#()V".
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.JavaUtil;

@SuppressWarnings("rawtypes")
public final class ContextKeys {

	private static int maxContexts = 2048;

	public static int getMaxContexts() {
		return maxContexts;
	}

	public static String buildKey(Class caller, String packageName) {
		String t1 = JavaUtil.toInternalClassName(caller.getName());
		String t2 = PathNormalizer.normalizePath(packageName);
		// A null or empty package yields just the internal class name; otherwise the two parts are
		// joined by ';'.
		if (t2.isEmpty()) {
			return t1;
		}
		return t1 + ";" + t2;
	}

	public static String buildKeyFromClass(Class callingClazz, String mthd, String desc) {
		String t1 = JavaUtil.toInternalClassName(callingClazz.getName());
		return joinKey(t1, mthd, desc);
	}

	public static String joinKey(String ingress, String mthd, String desc) {
		return ingress + "#" + mthd + "#" + desc;
	}

	/**
	 * Lowers the limit for every later newContext call, and nothing here raises it back.
	 */
	public static void useSmallContextLimit() {
		maxContexts = 256;
	}
}
