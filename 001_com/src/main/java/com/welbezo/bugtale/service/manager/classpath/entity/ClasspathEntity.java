/*
 * Contract for a classpath entity identified by checksum and ID and typed by PEntityType. It turns
 * itself into a PClasspathEntity together with its minimized logical entries and package hashes,
 * and reads those back from storage.
 */
package com.welbezo.bugtale.service.manager.classpath.entity;

import com.welbezo.common.jar.builder.logical.MinimizedLogicalEntries;
import com.welbezo.common.messages.ServiceProto.PClasspathEntity;
import com.welbezo.common.messages.ServiceProto.PEntityType;

import gnu.trove.set.TLongSet;

public interface ClasspathEntity {
	public String getChecksumHex();

	public byte[] getChecksum();

	public String getId();

	public PEntityType getType();

	/**
	 * Returns an identifier (key) for this entity's discoverer.
	 * 
	 * @return discoverer key
	 */
	public String getDiscovererKey();

	public PClasspathEntity toProto(MinimizedLogicalEntries minimizedLogicalEntries, TLongSet packages);

	public MinimizedLogicalEntries readMinimizedLogicalEntries();

	public TLongSet readJarPackages();
}
