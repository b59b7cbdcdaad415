// Stand-in for com.dalsaro.util.expressions.ExpressionResolver of the maker's expression library, which no registry
// serves; it hands on to jakarta.el.
package com.dalsaro.util.expressions;

import java.util.HashMap;
import java.util.Map;

import jakarta.el.BeanNameResolver;

/**
 * Holds the variables that expressions name.
 */
public class ExpressionResolver extends BeanNameResolver
{
	private final Map<String, Object> mVariables = new HashMap<String, Object>();

	public void setVariable(String aName, Object aValue)
	{
		mVariables.put(aName, aValue);
	}

	@Override
	public boolean isNameResolved(String aName)
	{
		return mVariables.containsKey(aName);
	}

	@Override
	public Object getBean(String aName)
	{
		return mVariables.get(aName);
	}
}
