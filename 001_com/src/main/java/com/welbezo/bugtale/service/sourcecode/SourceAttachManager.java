/*
 * A lazily created singleton that gives each SCM repository reported for an agent its own
 * SourceCodeCredentialsTask. The tasks run one at a time, in submission order, on a single worker
 * thread.
 */
package com.welbezo.bugtale.service.sourcecode;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.common.messages.ScmProto;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceAttachManager {
    protected static final Logger logger = LoggerFactory.getLogger(SourceAttachManager.class);
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SourceAttachManager instance = null;
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    public static SourceAttachManager getInstance() {
        if (instance == null) {
            synchronized (SourceAttachManager.class) {
                if (instance == null) {
                    instance = new SourceAttachManager();
                }
            }
        }
        return instance;
    }

    private SourceAttachManager() {
    }

    public void populateScmRepository(AgentPid agentPid, List<ScmProto.PScmRepository> pScmRepositories) {
        pScmRepositories.forEach(pScmRepository -> {
            SourceCodeCredentialsTask credentialsTask = new SourceCodeCredentialsTask(agentPid, pScmRepository);
            executor.execute(credentialsTask);
        });
    }

    public void shutdown() {
        logger.debug("Source attach executor shutting down.");
        // Interrupts a running task and discards queued ones; after this the executor rejects
        // further calls from populateScmRepository.
        executor.shutdownNow();
    }
}
