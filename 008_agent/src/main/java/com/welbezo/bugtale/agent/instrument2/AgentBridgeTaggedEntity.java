/*
 * Adds an immutable tag to the base entity and appends it after the owner and method names in
 * toString, for example "Foo bar t".
 */
package com.welbezo.bugtale.agent.instrument2;

public abstract class AgentBridgeTaggedEntity extends AgentBridgeEntity {
	private final String tag;

	protected AgentBridgeTaggedEntity(String ownerName, String methodName, long handle, String tag) {
		super(ownerName, methodName, handle);
		this.tag = tag;
	}

	protected final String getTag() {
		return this.tag;
	}

	@Override
	public String toString() {
		return super.toString() + " " + this.tag;
	}
}
