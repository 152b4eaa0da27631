/*
 * Immutable base for agent bridge objects, holding the owner name, method name and handle given at
 * construction for subclasses to read.
 */
package com.welbezo.bugtale.agent.instrument2;

public abstract class AgentBridgeEntity {
	private final String ownerName;
	private final String methodName;
	private final long handle;

	protected AgentBridgeEntity(String ownerName, String methodName, long handle) {
		this.ownerName = ownerName;
		this.methodName = methodName;
		this.handle = handle;
	}

	protected final String getOwnerName() {
		return this.ownerName;
	}

	protected final String getMethodName() {
		return this.methodName;
	}

	public final long getHandle() {
		return this.handle;
	}

	@Override
	public String toString() {
		// For example, owner "Foo" and method "bar" print as "Foo bar".
		return this.ownerName + " " + this.methodName;
	}
}
