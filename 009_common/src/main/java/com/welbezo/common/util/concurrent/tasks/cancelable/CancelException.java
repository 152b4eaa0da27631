/*
 * Unchecked exception that signals a cancel request; CancelableWithExceptionTask throws it and
 * lets it through so the cancel reaches the caller.
 */
package com.welbezo.common.util.concurrent.tasks.cancelable;

/**
 * Represents a cancel-request exception
 */
public class CancelException extends RuntimeException {

    private static final long serialVersionUID = 5993072587792566972L;

    public CancelException(String msg) {
        super(msg);
    }

    public CancelException() {
        super();
    }
}
