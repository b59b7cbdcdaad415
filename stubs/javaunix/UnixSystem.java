// Stand-in for javaunix.UnixSystem of the javaunix library, which no registry serves; the effective ids come from
// JNA's libc.
package javaunix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.jna.platform.unix.LibC;

public final class UnixSystem
{
	private UnixSystem()
	{
	}

	/**
	 * @return the bytes of free swap, from /proc/meminfo, or -1 where that is unknown
	 */
	public static long getSwapFree()
	{
		try
		{
			for (String line : Files.readAllLines(Paths.get("/proc/meminfo"), StandardCharsets.US_ASCII))
			{
				if (line.startsWith("SwapFree:"))
					return 1024 * Long.parseLong(line.replaceAll("[^0-9]", ""));
			}
		}
		catch (IOException | NumberFormatException e)
		{
			// unknown
		}
		return -1;
	}

	public static long getEffectiveUid()
	{
		return LibC.INSTANCE.geteuid();
	}

	public static long getEffectiveGid()
	{
		return LibC.INSTANCE.getegid();
	}

	public static Password getPasswordByUid(long aUid) throws PermissionDeniedException
	{
		return new Password(findEntry("/etc/passwd", aUid)[0]);
	}

	public static Group getGroupByGid(long aGid) throws PermissionDeniedException
	{
		String[] fields = findEntry("/etc/group", aGid);
		String members = fields.length > 3 ? fields[3] : "";
		return new Group(members.isEmpty() ? new String[0] : members.split(","));
	}

	/**
	 * @return the colon separated fields of the line of aFile whose third field is aId
	 */
	private static String[] findEntry(String aFile, long aId) throws PermissionDeniedException
	{
		try
		{
			for (String line : Files.readAllLines(Paths.get(aFile), StandardCharsets.UTF_8))
			{
				String[] fields = line.split(":", -1);
				if (fields.length > 2 && fields[2].equals(String.valueOf(aId)))
					return fields;
			}
		}
		catch (IOException e)
		{
			throw new PermissionDeniedException(aFile + ": " + e.getMessage());
		}
		throw new PermissionDeniedException("No entry for id " + aId + " in " + aFile);
	}
}
