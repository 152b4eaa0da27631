/*
 * Unchecked exception carrying only a message, so callers need not declare storage failures.
 */
package com.welbezo.bugtale.service.storage;

public class StorageException extends RuntimeException {
    private static final long serialVersionUID = -665633390864787069L;

    public StorageException(String exceptionMessage) {
        super(exceptionMessage);
    }
}
