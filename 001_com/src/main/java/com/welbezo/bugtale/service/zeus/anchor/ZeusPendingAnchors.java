/*
 * Processes the pending list of queued anchor classes. It loads the classes and hands them to a
 * ZeusClassBatchProcessor built from the anchors store, the agent and the current ringer. If the
 * processor says there is nothing to process, the list is deleted and the call succeeds. Otherwise
 * initialize must succeed before handle runs. The finally block always closes the processor and
 * deletes the list whenever close returns true, whatever handle returned.
 */
package com.welbezo.bugtale.service.zeus.anchor;

import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgent;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClassBatchProcessor;
import com.welbezo.bugtale.service.zeus.pending.ZeusPendingList;
import com.welbezo.bugtale.service.zeus.pending.ZeusPendingType;
import com.welbezo.bugtale.service.zeus.ring.ZeusRingerProvider;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusPendingAnchors extends ZeusPendingType {
    private static final Logger logger = LoggerFactory.getLogger(ZeusPendingAnchors.class);
    
    private final ZeusAgent agent;
    private final ZeusAnchors anchors;
    
    public ZeusPendingAnchors(File pendingDir, ZeusAgent agent, ZeusAnchors anchors) {
        super(pendingDir, "anchors");
        this.agent = agent;
        this.anchors = anchors;
    }

    @Override
    protected boolean handle(ZeusPendingList pendingList) {
        // The processor is created before the try so the finally block can close it on every path,
        // including early returns and exceptions.
        ZeusClassBatchProcessor processor = new ZeusClassBatchProcessor(anchors, agent, ZeusRingerProvider.INSTANCE.getRinger());
        try {
            List<ZeusClass> pendingClasses = pendingList.getAll(ZeusClass.Factory.INSTANCE);
            if (!processor.shouldProcess(pendingClasses)) {
                pendingList.delete();
                return true;
            }
            logger.info("Handling {} local class storage pending anchors.", pendingClasses.size());
            // A failed initialize returns false, but close still runs in the finally block and may
            // still delete the list.
            if (!processor.initialize()) {
                return false;
            }
            return processor.handle(pendingClasses);
        } catch (Exception e) {
            logger.error("Error handling local class storage pending anchors.", e);
            return false;
        }
        finally {
            if (ZeusManager.shouldLog()) {
                logger.info("Done handling pending anchors!");
            }
            // Deletion depends only on close returning true, so a list can be deleted after a
            // failed handle.
            if (processor.close()) {
                pendingList.delete();
            }
        }
    }
}
