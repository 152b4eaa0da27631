/*
 * Holds the checksum, as hex text and raw bytes, and the ID shared by all classpath entity types,
 * built either directly or from a stored proto. createBuilder fills the common proto fields that
 * subclasses finish in toProto. The read methods load the entity's stored file by ID through
 * ClasspathEntityFileUtils and pull out package hashes or minimized logical entries. Equality and
 * hashing use only the hex checksum, so entities with the same checksum but different IDs compare
 * equal.
 */
package com.welbezo.bugtale.service.manager.classpath.entity;

import com.google.protobuf.ByteString;
import com.welbezo.common.jar.builder.logical.MinimizedLogicalEntries;
import com.welbezo.common.messages.ServiceProto.PClasspathEntity;
import com.welbezo.common.messages.ServiceProto.PClasspathEntity.Builder;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

public abstract class BaseClasspathEntity implements ClasspathEntity {

	private final String checksumHex;
	private final byte[] checksum;
	protected final String id;

	public BaseClasspathEntity(String checksumHex, byte[] checksum, String id) {
		this.checksumHex = checksumHex;
		this.checksum = checksum;
		this.id = id;
	}

	/**
	 * A proto without an ID is rejected here, so entities built this way always carry a non-null
	 * id; the checksum bytes are copied out of the ByteString.
	 */
	public BaseClasspathEntity(PClasspathEntity fromProto) {
		this.checksumHex = fromProto.getChecksumHex();
		this.checksum = fromProto.getChecksum().toByteArray();
		if (fromProto.hasId()) {
			this.id = fromProto.getId();
		} else {
			throw new IllegalArgumentException("Incomplete proto: " + checksumHex + " (missing ID)" );
		}
	}
	
	@Override
	public String getChecksumHex() {
		return checksumHex;
	}

	@Override
	public byte[] getChecksum() {
		return checksum;
	}

	@Override
	public String getId() {
		// A null id is only possible through the first constructor; here it fails fast instead of
		// returning null.
		if (id != null) {
			return id;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Requires ID, minimized entries and packages, checked in that order: a null id gives
	 * IllegalStateException, while null entries or packages give IllegalArgumentException. An
	 * empty package set is accepted.
	 */
	protected Builder createBuilder(MinimizedLogicalEntries minimizedLogicalEntries, TLongSet packages) {
		Builder builder = PClasspathEntity.newBuilder();
		builder.setChecksumHex(checksumHex);
		builder.setChecksum(ByteString.copyFrom(checksum));
		builder.setEntityType(getType());

		if (id != null) {
			builder.setId(id);
			if (minimizedLogicalEntries != null) {
				builder.setMinimizedLogicalBuilder(minimizedLogicalEntries.toProto());
				if (packages != null) {
					TLongIterator iter = packages.iterator();
					while (iter.hasNext()) {
						long packageHash = iter.next();
						builder.addPackageHash(packageHash);
					}
					// This flag is what readJarPackages checks before trusting the hash list, so
					// an empty set saved here still reads back as calculated.
					builder.setCalculatedHashes(true);
					return builder;
				} else {
					throw new IllegalArgumentException("Incomplete entity: " + id + " (missing packages)");
				}
			} else {
				throw new IllegalArgumentException("Incomplete entity: " + id + " (missing MLEs)");
			}
		} else {
			throw new IllegalStateException("Incomplete entity: " + checksumHex + " (missing ID)");
		}
	}
	
	@Override
	public TLongSet readJarPackages() {
		// Each call reads, decompresses and parses the whole file and also touches its
		// modification time; a missing or unreadable file gives null.
		PClasspathEntity proto = ClasspathEntityFileUtils.readEntityProto(getId());
		if (proto == null) {
			return null;
		}

		TLongSet packages = new TLongHashSet();
		// When the flag is unset an empty set is returned, the same result as for an entity saved
		// with no packages.
		if (proto.getCalculatedHashes()) {
			for (int i = 0; i < proto.getPackageHashCount(); i++) {
				packages.add(proto.getPackageHash(i));
			}
		}
		return packages;
	}

	@Override
	public MinimizedLogicalEntries readMinimizedLogicalEntries() {
		PClasspathEntity proto = ClasspathEntityFileUtils.readEntityProto(getId());
		if (proto == null) {
			return null;
		}

		return new MinimizedLogicalEntries(proto.getMinimizedLogicalBuilder());
	}
	
	@Override
	public String toString() {
		return "T: " + getType().toString() + ", JID: " + getId() + ", CS: " + getChecksumHex();
	}

	@Override
	public int hashCode() {
		return checksumHex.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Any subclass passes this check, so comparison rests on the checksum alone.
		if (o == null || !(o instanceof BaseClasspathEntity)) {
			return false;
		}

		BaseClasspathEntity other = (BaseClasspathEntity) o;
		return checksumHex.equals(other.checksumHex);
	}

}
