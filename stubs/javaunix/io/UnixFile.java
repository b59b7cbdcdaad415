// Stand-in for javaunix.io.UnixFile of the javaunix library, which no registry serves; it uses the JDK's "unix:"
// file attributes.
package javaunix.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class UnixFile extends File
{
	private static final long serialVersionUID = 1L;

	public UnixFile(String aPath)
	{
		super(aPath);
	}

	public FileStatus getFileStatus() throws UnixFileException
	{
		try
		{
			Map<String, Object> attributes = Files.readAttributes(toPath(), "unix:mode,uid,gid");
			return new FileStatus((Integer) attributes.get("mode"), (Integer) attributes.get("uid"),
				(Integer) attributes.get("gid"));
		}
		catch (IOException e)
		{
			throw new UnixFileException("Cannot stat " + getPath(), e);
		}
	}

	public void chown(long aUid, long aGid) throws UnixFileException
	{
		setAttribute("unix:uid", (int) aUid);
		setAttribute("unix:gid", (int) aGid);
	}

	public void setMode(int aMode) throws UnixFileException
	{
		setAttribute("unix:mode", aMode);
	}

	public boolean canExec()
	{
		return canExecute();
	}

	private void setAttribute(String aAttribute, int aValue) throws UnixFileException
	{
		try
		{
			Files.setAttribute(toPath(), aAttribute, aValue);
		}
		catch (IOException e)
		{
			throw new UnixFileException("Cannot set " + aAttribute + " of " + getPath(), e);
		}
	}
}
