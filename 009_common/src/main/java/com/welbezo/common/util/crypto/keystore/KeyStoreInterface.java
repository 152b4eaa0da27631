package com.welbezo.common.util.crypto.keystore;

import java.security.Key;

/**
 * Interface for a JCE key store
 *
 */
public interface KeyStoreInterface
{
	/**
	 * Keys are addressed by tag, and each key has its own password.
	 */
	public void putKey(String keyTag, Key key, char[] keyPassword);

	public Key getKey(String keyTag, char[] keyPassword);
}
