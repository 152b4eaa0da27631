/*
 * Runs the task's doRun unless it is already cancelled. A cancel ends the run with a
 * CancelException that reaches the caller, while any other failure is logged and swallowed.
 */
package com.welbezo.common.util.concurrent.tasks.cancelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that can be cancelled. Uses {@link CancelException} when a cancel is requested
 */
public abstract class CancelableWithExceptionTask extends CancelableTask {

    private static final Logger logger = LoggerFactory.getLogger(CancelableWithExceptionTask.class);

    @Override
    protected void internalRun() {
        try {
            if (isCancelled()) {
                doCancel();
                return;
            }

            doRun();
        } catch (CancelException e) {
            throw e;
        } catch (Throwable e) {
            logger.error("Error", e);
        }
    }

    /**
     * Replaces the parent's empty hook, so a cancel ends the run by exception rather than a silent
     * return.
     */
    @Override
    protected void doCancel() {
        throwCancelException("Cancel requested");
    }

    protected void throwCancelException() {
        throw new CancelException();
    }

    protected void throwCancelException(String msg) {
        throw new CancelException(msg);
    }
}
