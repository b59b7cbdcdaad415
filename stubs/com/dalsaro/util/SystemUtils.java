// Stand-in for com.dalsaro.util.SystemUtils of the maker's shared utility library, which no registry serves.
package com.dalsaro.util;

public final class SystemUtils
{
	private SystemUtils()
	{
	}

	/**
	 * @return true when os.name starts with "Windows", as ASCIIInputStream decides NATIVE_CR
	 */
	public static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}
}
