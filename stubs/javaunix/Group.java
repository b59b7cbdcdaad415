// Stand-in for javaunix.Group of the javaunix library, which no registry serves.
package javaunix;

/**
 * A group's entry of /etc/group.
 */
public class Group
{
	private final String[] mMembers;

	Group(String[] aMembers)
	{
		mMembers = aMembers;
	}

	/**
	 * @return the names of the users that have this group as a secondary group
	 */
	public String[] getMembers()
	{
		return mMembers;
	}
}
