package com.welbezo.common.util.crypto.mac;

/**
 * Interface for creating a message authentication code on arbitrary binary data
 *
 */
public interface MACInterface
{
	/**
	 * Returns the MAC over the whole array in one call.
	 */
	byte[] digest(byte[] data);
}
