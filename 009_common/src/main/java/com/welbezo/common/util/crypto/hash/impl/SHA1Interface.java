/*
 * Computes a SHA-1 digest of raw bytes, or of a string's UTF-8 bytes, and returns it as hex text.
 * Any failure is logged and yields null.
 */
package com.welbezo.common.util.crypto.hash.impl;

import com.google.common.base.Strings;
import com.welbezo.common.util.encoding.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHA1Interface
{
	protected static final Logger logger = LoggerFactory.getLogger(SHA1Interface.class);

	public static String hash(byte[] data)
	{
		MessageDigest result = null;
		try
		{
			result = MessageDigest.getInstance("SHA1");
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.error("Error creating digest", e);
			return null;
		}
		result.reset();
		try
		{
			result.update(data);
		}
		catch (Exception e)
		{
			logger.error("Error updating digest", e);
			return null;
		}
		return HexUtil.toHexString(result.digest());
	}

	public static String hash(String input)
	{
		// Null or empty input returns an empty string, not the hex digest of zero bytes.
		if (Strings.isNullOrEmpty(input)) return "";

		try
		{
			byte[] strBytes = input.getBytes("UTF-8");
			// Encoding succeeded, so hashing goes through the byte-array overload and its own
			// null-on-failure handling.
			return hash(strBytes);
		}
		catch (Exception e)
		{
			logger.error("Error getting bytes of {}", input);
			return null;
		}
	}

}
