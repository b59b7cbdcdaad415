// Stand-in for javaunix.Password of the javaunix library, which no registry serves.
package javaunix;

/**
 * A user's entry of /etc/passwd.
 */
public class Password
{
	private final String mName;

	Password(String aName)
	{
		mName = aName;
	}

	public String getName()
	{
		return mName;
	}
}
