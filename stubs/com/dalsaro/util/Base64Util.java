// Stand-in for com.dalsaro.util.Base64Util of the maker's shared utility library, which no registry serves.
package com.dalsaro.util;

import java.util.Base64;

public final class Base64Util
{
	private Base64Util()
	{
	}

	/**
	 * Decodes base64 text; line breaks, as OpenSSL writes them, are skipped.
	 */
	public static byte[] decode(String aEncoded)
	{
		return Base64.getMimeDecoder().decode(aEncoded);
	}
}
