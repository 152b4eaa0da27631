/*
 * Rebuilds a ClasspathEntity from its stored proto by switching on the entity type. ZEUS is the
 * only type handled; for any other type buildClasspathEntity throws IllegalStateException naming
 * the checksum and ID rather than returning null.
 */
package com.welbezo.bugtale.service.manager.classpath.entity;

import com.welbezo.common.messages.ServiceProto.PClasspathEntity;
import com.welbezo.common.messages.ServiceProto.PEntityType;

public class EntityFactory {
	public static ClasspathEntity buildClasspathEntity(PClasspathEntity input) {
		ClasspathEntity result = buildFromNewProto(input);
		if (result == null) {
			throw new IllegalStateException("Unable to build entity " + input.getChecksumHex() + ", " + input.getId());
		}
		
		return result;
	}
	
	private static ClasspathEntity buildFromNewProto(PClasspathEntity input) {
		PEntityType type = input.getEntityType();
		switch (type) {
		case ZEUS:
			return new ZeusEntity(input);
		default:
			return null;
		}
	}
}
