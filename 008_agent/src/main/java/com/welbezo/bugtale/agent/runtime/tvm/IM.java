/*
 * Holds the local name to hash for one method and the largest stack addition requested;
 * ensureStackAddition only ever raises it.
 */
package com.welbezo.bugtale.agent.runtime.tvm;

public class IM {
	private final String localToHash;
	private int maxStackAddition = 0;

	public IM(String localToHash) {
		this.localToHash = localToHash;
	}

	public void ensureStackAddition(int stackAddition) {
		this.maxStackAddition = Math.max(this.maxStackAddition, stackAddition);
	}

	public int getMaxStackAddition() {
		return this.maxStackAddition;
	}

	public String getLocalToHash() {
		return this.localToHash;
	}
}
