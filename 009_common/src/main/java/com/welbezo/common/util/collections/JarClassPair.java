/*
 * Immutable value holding a jar name and a class name, built through of(), with equality and
 * hashing on both fields.
 */
package com.welbezo.common.util.collections;

import java.io.Serializable;

public class JarClassPair implements Serializable {

	private static final long serialVersionUID = 7238834895264994591L;
	
	private final String jarName;
	private final String className;
	
	public static JarClassPair of(String jarName, String className) {
		return new JarClassPair(jarName, className);
	}
	
	private JarClassPair(String jarName, String className) {
		this.jarName = jarName;
		this.className = className;
	}
	
	public String getJarName() {
		return jarName;
	}
	
	public String getClassName() {
		return className;
	}
	
	@Override
	public String toString() {
		return "<" + jarName + ", " + className + ">";
	}
	
	@Override
	public boolean equals(Object o) {
		if ( o == null || !(o instanceof JarClassPair) ) return false;
		
		JarClassPair other = (JarClassPair)o;
		return (getJarName().equals(other.getJarName())) && getClassName().equals(other.getClassName()); 
	}
	
	@Override
	public int hashCode() {
		// XOR keeps the hash consistent with equals; swapped fields give the same hash, and equal
		// jar and class names give 0.
		return jarName.hashCode() ^ className.hashCode();
	}
}
