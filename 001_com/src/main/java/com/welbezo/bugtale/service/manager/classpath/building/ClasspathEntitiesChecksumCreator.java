/*
 * Turns an ordered list of checksums into one hex string by feeding each into a single digest from
 * the plain ChecksumCreator.
 */
package com.welbezo.bugtale.service.manager.classpath.building;

import com.welbezo.common.util.checksum.ChecksumCreator;
import com.welbezo.common.util.encoding.HexUtil;

import java.security.MessageDigest;
import java.util.List;

public class ClasspathEntitiesChecksumCreator {

	private final ChecksumCreator	checksumCreator	= ChecksumCreator.getPlainInstance();

	public ClasspathEntitiesChecksumCreator() {
		// do nothing
	}

	/**
	 * The same checksums in another order give a different result, and an empty list gives the
	 * digest of no input.
	 */
	public String createClasspathChecksum(List<byte[]> checksums) {
		MessageDigest digest = checksumCreator.createDigest();

		// the order of the checksums affects the resulting classpath checksum
		for (byte[] checksum : checksums) {
			digest.update(checksum);
		}

		byte[] classpathChecksum = digest.digest();
		String classpathChecksumHex = HexUtil.toHexString(classpathChecksum);

		return classpathChecksumHex;
	}
}
