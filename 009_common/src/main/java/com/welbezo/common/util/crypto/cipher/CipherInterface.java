/*
 * Byte-array encrypt and decrypt contract; implementations choose the algorithm.
 */
package com.welbezo.common.util.crypto.cipher;

public interface CipherInterface
{
	public byte[] encrypt(byte[] data);

	public byte[] decrypt(byte[] data);

}
