// Stand-in for com.dalsaro.util.StringUtil of the maker's shared utility library, which no registry serves.
package com.dalsaro.util;

public final class StringUtil
{
	private StringUtil()
	{
	}

	public static boolean isNullOrEmpty(String aValue)
	{
		return aValue == null || aValue.length() == 0;
	}

	public static boolean isNullOrEmptyTrimmed(String aValue)
	{
		return aValue == null || aValue.trim().length() == 0;
	}

	/**
	 * @return true if aValue holds any of aInvalidChars
	 */
	public static boolean containsInvalidChars(String aValue, char[] aInvalidChars)
	{
		for (char invalid : aInvalidChars)
		{
			if (aValue.indexOf(invalid) >= 0)
				return true;
		}
		return false;
	}
}
