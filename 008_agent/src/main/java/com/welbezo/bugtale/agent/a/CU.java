/*
 * Loads and initializes a fixed list of platform classes once, when CU itself initializes, and
 * offers helpers to resolve resource names and to load classes by name without running their
 * initializers. Class-loading failures are swallowed, so a class absent on the running JRE is
 * skipped and the rest still load.
 */
package com.welbezo.bugtale.agent.a;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.instrument2.NameResolver;

public class CU {
	
	// Loads and initializes commonly used classes ahead of time
	static {
		if (probeClass("java.net.InetAddress") != null) {
			if (PlatformUtil.getJREVersion().startsWith("1.7") ) {
			}
		}
		probeClass("sun.misc.Launcher$BootClassPathHolder");
		probeClass("sun.nio.cs.ThreadLocalCoders");
		
		probeClass("java.io.File");
		probeClass("java.io.IOException");
		probeClass("java.io.StringWriter");
		probeClass("java.io.PrintWriter");
		probeClass("java.io.UnsupportedEncodingException");
		probeClass("java.lang.reflect.Field");
		probeClass("java.lang.reflect.Method");
		probeClass("java.lang.reflect.Modifier");
		probeClass("java.net.URL");
		
		probeClass("sun.nio.cs.ISO_8859_1");
		probeClass("sun.nio.cs.US_ASCII");
		probeClass("sun.nio.cs.Unicode");
		probeClass("sun.nio.cs.UTF_8");
		
		probeClass("sun.nio.ch.DirectBuffer");
		
		probeClass("java.util.Collection");
		probeClass("java.util.List");
		probeClass("java.util.ArrayList");
		probeClass("java.util.Map");
		probeClass("java.util.HashMap");
		probeClass("java.util.TreeSet");
		
		probeClass("java.util.jar.JarFile");
		probeClass("java.util.jar.Attributes");
		probeClass("java.util.jar.Manifest");
		
		probeClass("sun.misc.Unsafe");
	}
	
	/**
	 * Initializes the named class through CU's own loader. Any Throwable, including missing-class
	 * and linkage errors, yields null, so one absent class does not stop the static block.
	 */
	private static Class probeClass(String className) {
		try {
			return Class.forName(className, true, CU.class.getClassLoader());
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Delegates entirely to NameResolver with the caller-supplied loader.
	 */
	public static String a(String resourceName, ClassLoader ccl) {

		return NameResolver.resolve(resourceName, ccl);
	}
	
	/**
	 * Load a class without initializing it.
	 */
	public static Class d(String className, ClassLoader classLoader) {
		try {
			// The name is converted by JavaUtil before lookup. Any failure, such as an unknown
			// name, returns null instead of throwing.
			String qualifiedClassName = JavaUtil.toQualifiedClassName(className);
			return Class.forName(qualifiedClassName, false, classLoader);
		} catch (Throwable e) {
			return null;
		}
	}
	
}
