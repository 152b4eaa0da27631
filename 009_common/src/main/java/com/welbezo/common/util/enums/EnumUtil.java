package com.welbezo.common.util.enums;

import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;

public class EnumUtil
{
	/**
	 * Safe function for <code>Enum.valueOf(...)</code>, matching on the constants' <code>toString()</code>
	 * 
	 * @param enumType
	 * @param name
	 * @param defaultValue value returned when no constant matches
	 * @param ignoreCase whether to ignore case
	 * @return the matching constant, or <code>defaultValue</code> instead of throwing an
	 *         {@link IllegalArgumentException} or {@link NullPointerException} if there was a problem.
	 */
	public static <T extends Enum<T>> T safeValueOf(Class<T> enumType, String name,
			T defaultValue, boolean ignoreCase)
	{
		// Null or empty names return the default without scanning.
		if (Strings.isNullOrEmpty(name))
		{
			return defaultValue;
		}
		T[] enumConstants = enumType.getEnumConstants();
		// getEnumConstants returns null when the class is not an enum type.
		if (enumConstants == null)
		{
			return defaultValue;
		}
		for (T enumConstant : enumConstants)
		{
			// Matches on toString(), not name(), and the first match in declaration order wins.
			boolean matchFound = (ignoreCase) ? StringUtils.equalsIgnoreCase(enumConstant.toString(), name) : enumConstant.toString().equals(name);
			if (matchFound)
			{
				return enumConstant;
			}
		}
		return defaultValue;
	}
}
