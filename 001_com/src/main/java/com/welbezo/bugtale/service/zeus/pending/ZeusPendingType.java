/*
 * Collects serializable objects into a rotating pending list kept in a directory, for a subclass
 * to process. Writers append through putAll to the current list. rotate swaps in a fresh list,
 * waits until no writer still holds the old one, closes it and passes it to handle. scanAndHandle
 * first processes lists already found on disk, then starts a fresh one. The volatile fields
 * pendingList and inUsePendingList coordinate writers with the swap without locks.
 */
package com.welbezo.bugtale.service.zeus.pending;

import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.util.timing.TimingUtil;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZeusPendingType {
    private static final Logger logger = LoggerFactory.getLogger(ZeusPendingType.class);
    
    private final File pendingDir;
    private final String typeName;
    
    private volatile ZeusPendingList pendingList;
    /**
     * Holds the list a writer is appending to, or null while no putAll is running; change spins on
     * it.
     */
    private volatile ZeusPendingList inUsePendingList;
    
    public ZeusPendingType(File pendingDir, String typeName) {
        this.pendingDir = pendingDir;
        this.pendingDir.mkdirs();
        this.typeName = typeName;
        
        pendingList = new ZeusPendingList(pendingDir, typeName);
        inUsePendingList = null;
    }
    
    public void close() {
        pendingList.doneWriting();
    }
    
    public <T extends ZeusPendingList.ZeusSerializable> Set<T> putAll(Collection<T> objects) {
        try {
            ZeusPendingList list;
            // Publishes the list as in use, then re-reads pendingList; if change swapped it in
            // between, the loop retries on the new list.
            do {
                list = pendingList;
                inUsePendingList = list;
            } while(list != pendingList);
            return list.putAll(objects);
        } finally {
            // Cleared in finally so the wait in change ends even when putAll throws.
            inUsePendingList = null;
        }
    }
    
    public void scanAndHandle() {
        List<ZeusPendingList> oldPendings = ZeusPendingList.scanPendingFiles(pendingDir);
        if(!oldPendings.isEmpty()) {
            if(ZeusManager.shouldLog()) {
                logger.info("Handling old pendings {}: {}.", typeName, oldPendings);
            }
            for(ZeusPendingList pendings : oldPendings) {
                handle(pendings);
            }
        }
        // Starts a fresh list; the list returned by change is not handled here.
        change();
    }
    
    public boolean rotate() {
        // change returns only after writers leave the old list, so doneWriting cannot cut off an
        // append.
        ZeusPendingList currentPendingAnchors = change();
        currentPendingAnchors.doneWriting();
        return handle(currentPendingAnchors);
    }
    
    private ZeusPendingList change() {
        ZeusPendingList oldPendingList = pendingList;
        pendingList = new ZeusPendingList(pendingDir, typeName);
        // wait until no writer is still using the old list
        while(inUsePendingList == oldPendingList) {
            TimingUtil.safeSleep(1L);
        }
        if(ZeusManager.shouldLog()) {
            logger.info("Pending {} changed from {} to {}.", typeName,oldPendingList,pendingList);
        }
        return oldPendingList;
    }
    
    protected abstract boolean handle(ZeusPendingList pendingList);
    
    public File getDir() {
        return pendingDir;
    }

    public String singleLineStats() {
        return "Pending " + typeName + " " + pendingList.singleLineStats();
    }
}
