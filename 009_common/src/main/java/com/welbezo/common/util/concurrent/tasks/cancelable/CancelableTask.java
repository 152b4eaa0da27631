package com.welbezo.common.util.concurrent.tasks.cancelable;

import com.welbezo.common.util.concurrent.tasks.GracefulTask;

/**
 * Task that can be cancelled
 */
public abstract class CancelableTask extends GracefulTask {

    /** Cancelled flag */
    private volatile boolean cancelled = false;

    @Override
    protected void internalRun() {
        if (isCancelled()) {
            doCancel();
            return;
        }

        super.internalRun();
    }

    protected void doCancel() {
    }

    /**
     * Cancels the task. The task may not end immediately
     */
    public final void cancel() {
        this.cancelled = true;
    }

    /**
     * Checks whether the task was cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
