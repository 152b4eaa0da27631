/*
 * Keeps a current ring number, seeded from the anchors' last stored ring or zero. It moves to the
 * next ring when a class repeats a hash already in the current ring or when that ring is full.
 */
package com.welbezo.bugtale.service.zeus.ring;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgent;
import com.welbezo.bugtale.service.zeus.anchor.ZeusAnchors;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusSimpleRinger implements ZeusRinger {
    private static final Logger logger = LoggerFactory.getLogger(ZeusSimpleRinger.class);
    
    /**
     * Both limits are read from the service configuration once, when the class loads.
     */
    private static final long MAX_CLASSES_IN_RING = ServiceConfigHelper.getZeusMaxClassesInRing();
    private static final long MIN_CLASSES_IN_RING = ServiceConfigHelper.getZeusMinClassesInRing();
    
    private final ZeusAnchors anchors;
    
    private long lastRing;
    
    public ZeusSimpleRinger(ZeusAnchors anchors) {
        this.anchors = anchors;
        Long lastRing = anchors.getLastRing();
        if(lastRing == null) {
            lastRing = 0L;
        }
        this.lastRing = lastRing;
        if(ZeusManager.shouldLog()) {
            logger.info("Simple ringer initialized, last ring: {}", lastRing);
        }
    }

    @Override
    public long getRingId(ZeusAnchors anchors, ZeusAgent agent, ZeusClass clazz) {
        // Example with a maximum of 100: a duplicate in ring 4 returns 5, a new class when ring 4
        // already holds 100 also returns 5, and any other case returns 4.
        if(anchors.isDuplicatedClassHashInRing(clazz.getClassHash(), clazz.getChecksumHash(), lastRing)) {
            lastRing++;
            
            if(ZeusManager.shouldLog()) {
                logger.info("Class is duplicate {}, ring added {}", clazz, lastRing);
            }
        } else
        if(anchors.getCountClassesInRing(lastRing) >= MAX_CLASSES_IN_RING) {
            lastRing++;
            
            if(ZeusManager.shouldLog()) {
                logger.info("Too many classes in ring, ring added {}", lastRing);
            }
        }
        return lastRing;
    }

    @Override
    public long incRingId() {
        // Advances only when the current ring holds more than the configured minimum, so a ring at
        // or below it is reused.
        if(anchors.getCountClassesInRing(lastRing) > MIN_CLASSES_IN_RING) {
            lastRing++;
        }
        
        return lastRing;
    }

    @Override
    public String singleLineStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("(current ring: ").append(lastRing).append(") ");
        sb.append("(db max ring: ").append(anchors.getLastRing()).append(")");
        return sb.toString();
    }
}
