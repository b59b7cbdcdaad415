// Stand-in for com.dalsaro.util.expressions.InvalidExpansionException of the maker's expression library, which no
// registry serves.
package com.dalsaro.util.expressions;

/**
 * An expression could not be expanded.
 */
public class InvalidExpansionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidExpansionException(String aMessage)
	{
		super(aMessage);
	}

	public InvalidExpansionException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
