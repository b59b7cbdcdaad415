// Stand-in for com.dalsaro.io.StreamUtil of the maker's shared utility library, which no registry serves.
package com.dalsaro.io;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtil
{
	private StreamUtil()
	{
	}

	/**
	 * Closes the stream if there is one; a failing close is not thrown.
	 */
	public static void closeStream(Closeable aStream)
	{
		if (aStream == null)
			return;
		try
		{
			aStream.close();
		}
		catch (IOException e)
		{
			// nothing more can be done with the stream
		}
	}
}
