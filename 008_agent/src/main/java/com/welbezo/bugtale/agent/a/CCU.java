/*
 * Keeps a table of contexts created through a bridge, so generated bytecode can fetch one by its
 * integer index through gC. cC must run before gC can return anything for an index, and the table
 * is static state sized once from ContextKeys.
 */
package com.welbezo.bugtale.agent.a;

import com.welbezo.bugtale.agent.instrument2.AgentContext;
import com.welbezo.bugtale.agent.instrument2.ContextKeys;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

public class CCU {
	
	public final static String INTERNAL_NAME = Type.getInternalName(CCU.class);

	public final static String GC_METHOD_NAME = "gC";
	/**
	 * Descriptor matching gC, which takes an int and returns an AgentContext, for emitting calls
	 * to it.
	 */
	public final static String GC_METHOD_DESC =
		"(I)L" + Type.getInternalName(AgentContext.class) + ";";
	
	private static AgentContext[] contexts = 
		new AgentContext[ContextKeys.getMaxContexts()];
	
	public static int cC(TakipiInternalP1AgentBridge p1Bridge,
		String contextClass, String contextValue, String agentId) {
		
		// A bridge without the P6 interface gets -1, and nothing is created or stored.
		if (!(p1Bridge instanceof TakipiInternalP6AgentBridge)) {
			return -1;
		}
		
		TakipiInternalP6AgentBridge bridge = (TakipiInternalP6AgentBridge)p1Bridge;
		
		AgentContext agentContext = (AgentContext)bridge.createInternalContext(
			contextClass, contextValue, agentId);
		
		int contextId = agentContext.getContextIndex();
		
		// The context's own index is its slot, so an index at or beyond the table size throws
		// ArrayIndexOutOfBoundsException.
		contexts[contextId] = agentContext;
		return contextId;
	}
	
	public static AgentContext gC(int contextId) {
		// Returns null for a slot that cC has not filled.
		return contexts[contextId];
	}
}
