/*
 * Unchecked exception that carries an I/O failure from the zip writers as its cause.
 */
package com.welbezo.common.util.zip;

public class SparkZipException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SparkZipException(final Throwable cause) {
		super(cause);
	}

}
