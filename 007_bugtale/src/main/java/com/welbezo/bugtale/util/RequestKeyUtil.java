/*
 * Computes Base64 checksums of request-key and request-location protobufs after overwriting the
 * jar name with a fixed marker, so inputs that differ only in jar name get the same checksum. Weak
 * mode also overwrites the class checksums, and an option zeroes the request and stack hashes.
 * getActualLocation returns the post-filter location when one is set and otherwise the original
 * location.
 */
package com.welbezo.bugtale.util;

import com.welbezo.common.messages.KeyProto.PRequestKey;
import com.welbezo.common.messages.KeyProto.PRequestLocation;
import com.welbezo.common.util.checksum.ChecksumCreator;
import com.welbezo.common.util.hash.UniversalBase64;

public class RequestKeyUtil
{

	private static final String NO_JAR = "NJ";
	private static final String NO_CLASS_CHECKSUM = "NCC";
	private static final int NO_HASH = 0;

	/**
	 * Keeps the request and stack hashes; only the jar names, and the class checksums when weak,
	 * are overwritten.
	 */
	public static String generateChecksum(PRequestKey proto, boolean weak)
	{
		return generateChecksum(proto, weak, false);
	}

	public static String generateChecksum(PRequestKey proto, boolean weak, boolean removeHashes)
	{
		PRequestKey.Builder builder = PRequestKey.newBuilder(proto);

		PRequestLocation.Builder origLocationBuilder = PRequestLocation.newBuilder(builder.getOrigLocation());
		origLocationBuilder.setJarName(NO_JAR);

		if (weak)
		{
			origLocationBuilder.setClassChecksum(NO_CLASS_CHECKSUM);
		}

		builder.setOrigLocation(origLocationBuilder);

		// The post-filter location is only touched when present, because setting it on a key that
		// has none would add the field and change the serialized bytes and so the checksum.
		if (proto.hasPostFilterLocation())
		{
			PRequestLocation.Builder postLocationBuilder = PRequestLocation.newBuilder(builder.getPostFilterLocation());
			postLocationBuilder.setJarName(NO_JAR);

			if (weak)
			{
				postLocationBuilder.setClassChecksum(NO_CLASS_CHECKSUM);
			}

			builder.setPostFilterLocation(postLocationBuilder);
		}

		if (removeHashes)
		{
			builder.setRequestHash(NO_HASH).setStackHash(NO_HASH);
		}

		return toChecksum(builder.build().toByteArray());
	}

	public static String generateLocationChecksum(PRequestLocation proto, boolean weak)
	{
		PRequestLocation.Builder builder = proto.toBuilder();
		builder.setJarName(NO_JAR);

		if (weak)
		{
			builder.setClassChecksum(NO_CLASS_CHECKSUM);
		}

		return toChecksum(builder.build().toByteArray());
	}

	private static String toChecksum(byte[] protoBytes)
	{
		byte[] checksumBytes = ChecksumCreator.getPlainInstance().createChecksum(protoBytes);

		return UniversalBase64.encode(checksumBytes);
	}

	public static PRequestLocation getActualLocation(PRequestKey requestKey)
	{
		if (requestKey.hasPostFilterLocation())
		{
			return requestKey.getPostFilterLocation();
		}

		return requestKey.getOrigLocation();
	}
}
