/*
 * Unchecked exception signalling an unsupported version, so callers need not declare or catch it.
 */
package com.welbezo.bugtale.versioning;

public class UnsupportedVersionException extends RuntimeException {

	private static final long serialVersionUID = 4203655333750990294L;

	public UnsupportedVersionException() {
		super();
	}

    public UnsupportedVersionException(String detailMessage) {
        super(detailMessage);
    }

}
