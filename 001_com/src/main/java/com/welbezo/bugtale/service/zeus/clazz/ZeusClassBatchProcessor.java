/*
 * Writes a list of pending classes into anchor storage and agent storage through two SQLite
 * batches. The call order is shouldProcess, then initialize, then handle, then close. For each
 * class, an existing ring id is reused; otherwise the ringer supplies one and an anchor row is
 * queued, and then the class is queued for the agent. close flushes the anchor batch before the
 * agent batch. Only if both flushes succeed does it report the handled classes to the agent and
 * advance the ringer's ring id.
 */
package com.welbezo.bugtale.service.zeus.clazz;

import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.agent.ZeusAgent;
import com.welbezo.bugtale.service.zeus.anchor.ZeusAnchors;
import com.welbezo.bugtale.service.zeus.anchor.ZeusFlashAnchors;
import com.welbezo.bugtale.service.zeus.ring.ZeusRinger;
import com.welbezo.bugtale.service.zeus.sqlite.ZeuSqliteBatch;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusClassBatchProcessor {
	private static final Logger logger = LoggerFactory.getLogger(ZeusClassBatchProcessor.class);
	
	
	/**
	 * The ZeusFlashAnchors wrapper, not the passed anchors, serves every lookup and insert here,
	 * and close() closes it.
	 */
	private final ZeusFlashAnchors anchors;
	private final ZeusAgent agent;
	
	private final ZeusRinger ringer;
	
	private ZeuSqliteBatch anchorsBatch;
	private ZeuSqliteBatch agentBatch;
	
	/**
	 * Created in initialize, so handle must not run before initialize succeeds. It only receives
	 * classes whose anchor and agent rows were both queued.
	 */
	private Set<ZeusClass> classesHandledSuccessfully;
	
	
	public ZeusClassBatchProcessor(ZeusAnchors anchors, ZeusAgent agent, ZeusRinger ringer) {
		this.anchors = new ZeusFlashAnchors(anchors);
		this.agent = agent;
		this.ringer = ringer;
		
		this.anchorsBatch = null;
		this.agentBatch = null;
	}
	
	public boolean shouldProcess(List<ZeusClass> classes) {
		if (classes.isEmpty()) {
			if (ZeusManager.shouldLog()) {
				logger.info("No pending anchors found");
			}
			return false;
		}
		return true;
	}
	
	public boolean initialize() {
		anchorsBatch = anchors.createAddClassBatch();
		if (anchorsBatch == null) {
			logger.error("Unable to create local class storage anchors processor batch, processing aborted!");
			return false;
		}
		
		agentBatch = agent.createAddClassBatch();
		if (agentBatch == null) {
			// When the agent batch cannot be created, the anchor batch is closed and nulled. A
			// later close() then returns false without flushing anything.
			anchorsBatch.close();
			anchorsBatch = null;
			logger.error("Unable to create local class storage agent processor batch, processing aborted!");
			return false;
		}
		
		classesHandledSuccessfully = Sets.newHashSet();
		
		return true;
	}
	
	/**
	 * Returns true if at least one class succeeded. For example, three classes with one success
	 * returns true.
	 */
	public boolean handle(List<ZeusClass> classes) {
		if (ZeusManager.shouldLog()) {
			logger.info("Start handling {} pending anchors", classes.size());
		}
		
		int succeededCount = 0;
		try {
			ThrottlingManager.getInstance().push("ZeusClassBatchProcessor.handle");
			for (ZeusClass clazz : classes) {
				ThrottlingManager.getInstance().throttle();
				
				if (handle(clazz)) {
					++succeededCount;
				}
			}
			
		} finally {
			ThrottlingManager.getInstance().pop();
		}
		boolean anySucceeded = succeededCount > 0;
		
		return anySucceeded;
	}
	
	/**
	 * An exception from addClass is logged and counted as a failure, so one bad class does not
	 * stop the loop over the rest.
	 */
	private boolean handle(ZeusClass clazz) {
		try {
			if (addClass(clazz)) {
				handleSuccess(clazz);
				return true;
			}
		} catch (Exception e) {
			logger.error("Error handling pending local class storage anchor: {}.", clazz, e);
		}
		
		handleFailure(clazz);
		return false;
	}
	
	private boolean addClass(ZeusClass clazz) {
		// Get ring ID and save it
		Long ringId = anchors.getRingId(clazz);
		
		// A null ring id means the anchors know no ring id for this class. Only then is a new id
		// requested and an anchor row queued; a known class only gets its agent row.
		if (ringId == null) {
			ringId = ringer.getRingId(anchors, agent, clazz);
			// Add anchor now
			if (! anchors.addClass(anchorsBatch, clazz, ringId)) {
				logger.error("Error adding local class storage anchor for: {}.", clazz);
				return false;
			}
		}
		
		// Add anchor to agent
		if (! agent.addClass(agentBatch, clazz, ringId)) {
			logger.error("Error adding local class storage class for agent {}: {}.", agent, clazz);
			return false;
		}
		
		return true;
	}
	
	public boolean close() {
		if (ZeusManager.shouldLog()) {
			logger.info("Handling pending anchors done");
		}
		// The finally block closes the anchors wrapper and drops both batch references even if
		// innerClose throws.
		try {
			return innerClose();
		} finally {
			anchors.close();
			anchorsBatch = null;
			agentBatch = null;
		}
	}
	
	private boolean innerClose() {
		if (anchorsBatch == null) {
			return false;
		}
		
		// If the anchor flush fails, the agent batch is closed rather than flushed, so no agent
		// rows are written without their anchors.
		if (anchorsBatch.flushAndClose() == null) {
			agentBatch.close();
			return false;
		}
		if (agentBatch.flushAndClose() == null) {
			return false;
		}
		
		// Reached only after both flushes succeed, so the agent hears about handled classes only
		// once their rows are written.
		agent.pendingClassesHandled(classesHandledSuccessfully);
		ringer.incRingId();
		
		return true;
	}
	
	private void handleSuccess(ZeusClass clazz) {
		classesHandledSuccessfully.add(clazz);
	}
	
	private void handleFailure(ZeusClass clazz) {
		if (ZeusManager.shouldLog()) {
			logger.info("Failed to handle {}", clazz);
		}
	}
}
