// Stand-in for com.dalsaro.util.expressions.ExpressionBuiltins of the maker's expression library, which no registry
// serves; it hands on to jakarta.el.
package com.dalsaro.util.expressions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ExpressionBuiltins
{
	private ExpressionBuiltins()
	{
	}

	/**
	 * Registers the static method aName of aClass, private ones too, as a function callable by its bare name.
	 *
	 * @throws NoSuchMethodException if aClass declares no static method of that name
	 */
	public static void addBuiltinFunction(ExpressionContext aContext, Class aClass, String aName)
		throws NoSuchMethodException
	{
		for (Method method : aClass.getDeclaredMethods())
		{
			if (method.getName().equals(aName) && Modifier.isStatic(method.getModifiers()))
			{
				method.setAccessible(true);
				aContext.getFunctionMapper().mapFunction("", aName, method);
				return;
			}
		}
		throw new NoSuchMethodException(aClass.getName() + "." + aName);
	}
}
