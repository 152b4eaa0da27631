package com.melvelio.source.service.api;

/**
 * Raised by providers when a source-control call fails. Unchecked, since Scm declares no throws.
 */
public class ScmException extends RuntimeException
{
    public ScmException(String message) {
        super(message);
    }

    public ScmException(String message, Throwable cause) {
        super(message, cause);
    }
}
