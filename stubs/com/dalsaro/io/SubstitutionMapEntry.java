// Stand-in for com.dalsaro.io.SubstitutionMapEntry of the maker's shared utility library, which no registry serves.
package com.dalsaro.io;

/**
 * A byte sequence (the key) and the bytes that replace it (the value).
 */
public class SubstitutionMapEntry
{
	private final byte[] mKey;
	private final byte[] mValue;

	public SubstitutionMapEntry(byte[] aKey, byte[] aValue)
	{
		mKey = aKey;
		mValue = aValue;
	}

	public byte[] getKey()
	{
		return mKey;
	}

	public byte[] getValue()
	{
		return mValue;
	}
}
