package com.welbezo.common.discovery;

/**
 * A discovered class: its internal name and its class file bytes, held without copying.
 */
public class ClassFileData {

	private final String className;
	private final byte[] classBytes;

	public ClassFileData(String className, byte[] classBytes) {
		this.className = className;
		this.classBytes = classBytes;
	}

	public String getClassName() {
		return className;
	}

	public byte[] getClassBytes() {
		return classBytes;
	}
}
