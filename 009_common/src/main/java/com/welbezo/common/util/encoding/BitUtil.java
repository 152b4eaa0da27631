package com.welbezo.common.util.encoding;

/**
 * Utilities for working with bits.
 *
 */
public class BitUtil
{

	public static long joinInts(int a, int b)
	{
		// Masking b stops its sign extension from overwriting a, e.g. joinInts(1, -1) gives
		// 0x00000001FFFFFFFF.
		return ((long) a << 32) | ((long) b & 0xFFFFFFFFL);
	}

	public static int firstInt(long n)
	{
		// The mask keeps all 64 bits, so the int cast alone selects the high word after the shift.
		return (int) ((n >> 32) & 0xFFFFFFFFFFFFFFFFL);
	}

	public static int secondInt(long n)
	{
		return (int) (n & 0xFFFFFFFFFFFFFFFFL);
	}

	public static int toInt(byte[] bytes, int position)
	{
		int a = bytes[position + 0] & 0xFF;
		int b = bytes[position + 1] & 0xFF;
		int c = bytes[position + 2] & 0xFF;
		int d = bytes[position + 3] & 0xFF;
		// Big-endian: bytes 01 02 03 04 give 0x01020304. Needs four bytes starting at position.
		int result = (a << 24) | (b << 16) | (c << 8) | d;
		return result;
	}

	/**
	 * @param target
	 * @param flag
	 *            one or more flags ORed together
	 * @return <code>true</code> if all of the supplied flags are set; <code>false</code> otherwise
	 */
	public static boolean isFlagOn(int target, int flag)
	{
		return (target & flag) == flag;
	}

	/**
	 * @param target
	 * @param flags one or more flags which can be ORed together
	 * @return <code>true</code> if any of the supplied flags are set; <code>false</code> otherwise
	 */
	public static boolean isAnyFlagOn(int target, int... flags)
	{
		int compoundFlags = 0;
		for (int flag : flags)
		{
			compoundFlags |= flag;
		}
		// With no flags the mask is 0, so the result is false.
		return (target & compoundFlags) != 0;
	}

	public static byte rotateRight(byte target, int count)
	{
		// Masking before >>> keeps sign bits out, e.g. rotateRight(0x81, 1) gives 0xC0. Valid
		// counts are 0 to 8.
		return (byte) (((target & 0xFF) >>> count) | (target << (8 - count)));
	}

	public static byte rotateLeft(byte target, int count)
	{
		return (byte) ((target << count) | ((target & 0xFF) >>> (8 - count)));
	}

}
