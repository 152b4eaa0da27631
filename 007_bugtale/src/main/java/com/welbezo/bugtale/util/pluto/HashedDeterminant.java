package com.welbezo.bugtale.util.pluto;

import com.google.common.base.Objects;
import com.welbezo.common.messages.PlutoProto.PHashedDeterminant;

/**
 * A determinant is composed of a machine name, an agent name and a
 * deployment name.<br>
 * A hashed determinant is a determinant that has all these names as the 64bit
 * hash value of these names.
 */
public class HashedDeterminant {

	private final long machineHash;
	private final long agentHash;
	private final long deploymentHash;
	
	public HashedDeterminant(long machineHash, long agentHash, long deploymentHash) {
		this.machineHash = machineHash;
		this.agentHash = agentHash;
		this.deploymentHash = deploymentHash;
	}
	
	public long getMachineHash() {
		return machineHash;
	}
	
	public long getAgentHash() {
		return agentHash;
	}
	
	public long getDeploymentHash() {
		return deploymentHash;
	}

	public PHashedDeterminant toProto() {
		return PHashedDeterminant.newBuilder().setMachineHash(machineHash)
				.setAgentHash(agentHash).setDeploymentHash(deploymentHash).build();
	}
	
	public static HashedDeterminant fromProto(PHashedDeterminant proto) {
		return new HashedDeterminant(proto.getMachineHash(),
				proto.getAgentHash(), proto.getDeploymentHash());
	}

	/**
	 * True only when all three hashes are 0. Protobuf reads unset numeric fields as 0, so
	 * fromProto on a message with no hashes set gives an empty determinant.
	 */
	public boolean isEmpty() {
		return machineHash == 0 && agentHash == 0 && deploymentHash == 0;
	}


	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal determinants always hash alike and can
		// serve as map keys.
		return Objects.hashCode(machineHash, agentHash, deploymentHash);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || !(obj instanceof HashedDeterminant)) {
			return false;
		}
		HashedDeterminant other = (HashedDeterminant)obj;
		return machineHash == other.machineHash
				&& agentHash == other.agentHash
				&& deploymentHash == other.deploymentHash;
	}
		
}
