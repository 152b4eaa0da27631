package com.welbezo.common.util.crypto.keystore.impl;

import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.crypto.keystore.KeyStoreInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

/**
 * An in-memory JCEKS key store, loaded from a stream (or empty) and written out on persist.
 * Failures of the underlying KeyStore are thrown as IllegalStateException.
 */
public class JCEKSKeyStoreInterface
		implements KeyStoreInterface
{
	private static final String KEYSTORE_TYPE = "JCEKS";

	private final KeyStore keyStore;

	/**
	 * @param is the stored key store, or null to start empty; it is closed after loading
	 */
	public JCEKSKeyStoreInterface(InputStream is, char[] password)
	{
		try
		{
			this.keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
			keyStore.load(is, password);
		}
		catch (GeneralSecurityException | IOException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			IOUtil.closeQuietly(is);
		}
	}

	@Override
	public void putKey(String keyTag, Key key, char[] keyPassword)
	{
		try
		{
			keyStore.setKeyEntry(keyTag, key, keyPassword, null);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the key, or null when there is none under the tag
	 */
	@Override
	public Key getKey(String keyTag, char[] keyPassword)
	{
		try
		{
			return keyStore.getKey(keyTag, keyPassword);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the whole store, protected by the password, and closes the stream.
	 */
	public void persist(OutputStream os, char[] password)
	{
		try
		{
			keyStore.store(os, password);
		}
		catch (GeneralSecurityException | IOException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			IOUtil.closeQuietly(os);
		}
	}
}
