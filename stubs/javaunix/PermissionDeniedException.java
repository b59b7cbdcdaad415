// Stand-in for javaunix.PermissionDeniedException of the javaunix library, which no registry serves.
package javaunix;

/**
 * A system entry could not be had.
 */
public class PermissionDeniedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String aMessage)
	{
		super(aMessage);
	}
}
