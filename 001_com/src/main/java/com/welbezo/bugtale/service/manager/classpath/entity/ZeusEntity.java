/*
 * Entity type that adds a ring ID and barrier to the base fields. toProto writes them after the
 * shared fields from createBuilder, and the proto constructor reads them back. Its discoverer key
 * encodes both numbers, and equality still rests on the checksum.
 */
package com.welbezo.bugtale.service.manager.classpath.entity;

import com.welbezo.common.jar.builder.logical.MinimizedLogicalEntries;
import com.welbezo.common.messages.ServiceProto.PClasspathEntity;
import com.welbezo.common.messages.ServiceProto.PClasspathEntity.Builder;
import com.welbezo.common.messages.ServiceProto.PEntityType;

import gnu.trove.set.TLongSet;

public class ZeusEntity extends BaseClasspathEntity {
	private final long ringId;
	private final long barrier;

	public ZeusEntity(String checksumHex, byte[] checksum, String id, long ringId, long barrier) {
		super(checksumHex, checksum, id);
		this.ringId = ringId;
		this.barrier = barrier;
	}

	public ZeusEntity(PClasspathEntity fromProto) {
		super(fromProto);
		this.ringId = fromProto.getRingId();
		this.barrier = fromProto.getBarrier();
	}

	public long getRingId() {
		return ringId;
	}

	public long getBarrier() {
		return barrier;
	}

	@Override
	public PClasspathEntity toProto(MinimizedLogicalEntries minimizedLogicalEntries, TLongSet packages) {
		Builder entityBuilder = createBuilder(minimizedLogicalEntries, packages);
		entityBuilder.setRingId(ringId);
		entityBuilder.setBarrier(barrier);
	
		return entityBuilder.build();
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Checking the type first means a ZeusEntity never equals another subclass that has the
		// same checksum.
		if (o == null || !(o instanceof ZeusEntity)) {
			return false;
		}
		
		return super.equals(o);
	}

	@Override
	public PEntityType getType() {
		return PEntityType.ZEUS;
	}

	@Override
	public String getDiscovererKey() {
		// For example, ringId 12 and barrier 3 give "#12#3#", and a negative value keeps its sign,
		// as in "#-1#3#".
		return String.format("#%d#%d#", ringId, barrier);
	}
}
