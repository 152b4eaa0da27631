package com.welbezo.common.util.crypto.mac.impl;

import com.welbezo.common.util.crypto.mac.MACInterface;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSHA256Interface
		implements MACInterface
{
	private static final String ALGORITHM = "HmacSHA256";

	private final Key key;
	private final Mac mac;

	/**
	 * @param key a raw key to use to initialize the HmacSHA256 algorithm
	 */
	public HmacSHA256Interface(byte[] key)
	{
		// Wraps the raw bytes as a SecretKeySpec tagged with the HmacSHA256 algorithm name.
		this(new SecretKeySpec(key, ALGORITHM));
	}

	/**
	 * @param key a key to use to initialize the HmacSHA256 algorithm
	 */
	public HmacSHA256Interface(Key key)
	{
		try
		{
			this.key = key;
			mac = Mac.getInstance(ALGORITHM);
		}
		catch (NoSuchAlgorithmException e)
		{
			// should never happen
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns a HmacSHA256 over the supplied data
	 * 
	 * @param data data to authenticate
	 * @return HMAC over the supplied data
	 */
	@Override
	public byte[] digest(byte[] data)
	{
		try
		{
			// Init on every call resets the shared Mac. Because that Mac is stateful, one instance
			// must not be used by several threads at once.
			mac.init(key);
			byte[] digest = mac.doFinal(data);
			return digest;
		}
		catch (InvalidKeyException e)
		{
			// A bad key is only detected here at init, not in the constructor.
			throw new IllegalStateException(e);
		}
	}

}
