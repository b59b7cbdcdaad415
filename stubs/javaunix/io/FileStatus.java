// Stand-in for javaunix.io.FileStatus of the javaunix library, which no registry serves.
package javaunix.io;

/**
 * The mode and owners of a file, as stat(2) gives them.
 */
public class FileStatus
{
	private final int mMode;
	private final long mUid;
	private final long mGid;

	FileStatus(int aMode, long aUid, long aGid)
	{
		mMode = aMode;
		mUid = aUid;
		mGid = aGid;
	}

	public int getMode()
	{
		return mMode;
	}

	public long getUid()
	{
		return mUid;
	}

	public long getGid()
	{
		return mGid;
	}
}
