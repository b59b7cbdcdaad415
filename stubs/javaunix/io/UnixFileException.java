// Stand-in for javaunix.io.UnixFileException of the javaunix library, which no registry serves.
package javaunix.io;

import java.io.IOException;

public class UnixFileException extends IOException
{
	private static final long serialVersionUID = 1L;

	public UnixFileException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
