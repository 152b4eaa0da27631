/*
 * Unchecked exception thrown when a package directory or classpath entry cannot be resolved on
 * disk.
 */
package com.welbezo.common.discovery;

public class ClassDiscovererUtilException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public ClassDiscovererUtilException() {
		super();
	}

	public ClassDiscovererUtilException(Throwable throwable) {
		super(throwable);
	}
	
}
