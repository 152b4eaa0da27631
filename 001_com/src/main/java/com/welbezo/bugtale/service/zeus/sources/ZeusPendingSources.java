/*
 * Replays pending class-location lines for one agent into a ZeusSources store, with sources as the
 * type name for its pending files.
 */
package com.welbezo.bugtale.service.zeus.sources;

import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgent;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClassLocation;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClassLocationBatchProcessor;
import com.welbezo.bugtale.service.zeus.pending.ZeusPendingList;
import com.welbezo.bugtale.service.zeus.pending.ZeusPendingType;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusPendingSources extends ZeusPendingType {
    private static final Logger logger = LoggerFactory.getLogger(ZeusPendingSources.class);

    private final ZeusAgent agent;
    private final ZeusSources sources;
    
    public ZeusPendingSources(File pendingDir, ZeusAgent agent, ZeusSources sources) {
        super(pendingDir, "sources");
        this.agent = agent;
        this.sources = sources;
    }

    @Override
    protected boolean handle(ZeusPendingList pendingList) {
        // A new processor is built for each handled file and is closed in finally on every path.
        ZeusClassLocationBatchProcessor processor = new ZeusClassLocationBatchProcessor(agent, sources);
        try {
            List<ZeusClassLocation> classLocations = pendingList.getAll(ZeusClassLocation.Factory.INSTANCE);
            if(!processor.initialize()) {
                // Returning here still runs the finally block, so close is called and the file is
                // deleted if close returns true.
                return false;
            }
            return processor.handle(classLocations);
        } catch(Exception e) {
            logger.error("Error handling local class storage pending sources.", e);
        } finally {
            if(ZeusManager.shouldLog()) {
                logger.info("Done handling pending sources!");
            }
            
            // The file is removed only when close reports success, whatever handle returned;
            // otherwise it stays on disk for a later scan.
            if(processor.close()) {
                pendingList.delete();
            }
        }
        return false;
    }
}
