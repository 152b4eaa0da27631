/*
 * Adds event creation to ContextBridge: each createInternalEvent call returns a new InternalEvent
 * tagged with the label and carrying this bridge's class name, descriptor and client handle, with
 * no limit check like the one on contexts.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;

public final class EventBridge extends ContextBridge implements TakipiInternalP7AgentBridge {

	public EventBridge(String className, String methodDescriptor) {
		super(className, methodDescriptor);
	}

	@Override
	public final TakipiInternalP7Event createInternalEvent(String label) {
		return new InternalEvent(className, methodDescriptor, clientHandle, label);
	}
}
