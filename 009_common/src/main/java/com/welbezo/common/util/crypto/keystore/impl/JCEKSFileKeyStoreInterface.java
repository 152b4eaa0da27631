package com.welbezo.common.util.crypto.keystore.impl;

import com.welbezo.common.util.crypto.keystore.KeyStoreInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.Key;

/**
 * An interface to a JCEKS keystore file. When objects of this class modify the keystore, it writes to the file
 * immediately.
 *
 */
public class JCEKSFileKeyStoreInterface
		implements KeyStoreInterface
{
	private final File file;

	private final JCEKSKeyStoreInterface jceksInterface;

	private final char[] password;

	public JCEKSFileKeyStoreInterface(File file, char[] password)
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			// ignore and pass null to the constructor when the file does not exist
		}
		// When the file is missing, fis is null and the wrapped store gets that null.
		this.jceksInterface = new JCEKSKeyStoreInterface(fis, password);
		this.file = file;
		this.password = password;
	}

	@Override
	public void putKey(String keyTag, Key key, char[] keyPassword)
	{
		// The key goes into the in-memory store before the write, so it stays there even if
		// persisting throws.
		jceksInterface.putKey(keyTag, key, keyPassword);
		try
		{
			// Every put rewrites the whole file, and persist is given the store's password.
			jceksInterface.persist(new FileOutputStream(file), password);
		}
		catch (FileNotFoundException e)
		{
			// if we can't persist to file, consider this a fatal error
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Key getKey(String keyTag, char[] keyPassword)
	{
		return jceksInterface.getKey(keyTag, keyPassword);
	}

}
