// Stand-in for com.dalsaro.util.Hexadecimal of the maker's shared utility library, which no registry serves.
package com.dalsaro.util;

public final class Hexadecimal
{
	private Hexadecimal()
	{
	}

	/**
	 * @return two upper case hexadecimal digits for each byte
	 */
	public static String toHexString(byte[] aBytes)
	{
		StringBuilder hex = new StringBuilder(aBytes.length * 2);
		for (byte b : aBytes)
			hex.append(String.format("%02X", b & 0xFF));
		return hex.toString();
	}
}
