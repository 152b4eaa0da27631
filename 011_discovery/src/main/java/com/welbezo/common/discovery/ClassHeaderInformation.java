/*
 * Holds header fields parsed from a class file: access flags, class and superclass names, and
 * interface names.
 */
package com.welbezo.common.discovery;

import java.util.Collection;
import java.util.Collections;

public class ClassHeaderInformation {

	private final int access;
	private final String className;
	private final String superName;
	private final Collection<String> interfaces;

	public ClassHeaderInformation(int access, String className, String superName, Collection<String> interfaces) {
		this.access = access;
		this.className = className;
		this.superName = superName;
		this.interfaces = interfaces;
	}

	public String getClassName() {
		return className;
	}

	public String getSuperName() {
		return superName;
	}

	/**
	 * Callers get a read-only view of the collection passed to the constructor.
	 */
	public Collection<String> getInterfaces() {
		return Collections.unmodifiableCollection(interfaces);
	}

	public boolean isInterface() {
		// 0x0200 is the class file ACC_INTERFACE access flag.
		return ((access & 0x00000200) != 0);
	}
}
