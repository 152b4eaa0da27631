/*
 * Runs a loop that wakes every five seconds until cancelled and, when the attached push task
 * reports its stream has been quiet too long, makes that task fetch messages by polling instead.
 */
package com.welbezo.bugtale.service.task;

import com.welbezo.common.util.concurrent.tasks.cancelable.CancelableTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollMessagesTask extends CancelableTask {
    private static final Logger logger = LoggerFactory.getLogger(PollMessagesTask.class);

    private static final long WAIT_BETWEEN_POLLS = 5000L;

    private volatile PushMessagesTask pusher;

    public void setPusher(PushMessagesTask pusher) {
        this.pusher = pusher;
    }

    @Override
    protected void doRun() {
        while(!isCancelled()) {
            // The pusher is set from outside after construction, so it is read into a local once
            // per pass and may still be null.
            final PushMessagesTask localPusher = pusher;

            if(localPusher != null && localPusher.shouldPoll()) {
                localPusher.poll();
            }

            try {
                Thread.sleep(WAIT_BETWEEN_POLLS);
            } catch (InterruptedException e) {
                logger.warn("Push message polling task wait interrupted.");
            }
        }
    }

}
