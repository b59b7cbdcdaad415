// Stand-in for com.dalsaro.util.expressions.ExpressionContext of the maker's expression library, which no registry
// serves; it hands on to jakarta.el.
package com.dalsaro.util.expressions;

import jakarta.el.ExpressionFactory;
import jakarta.el.StandardELContext;

/**
 * The context an expression is evaluated in; its function mapper holds the functions.
 */
public class ExpressionContext extends StandardELContext
{
	public ExpressionContext(ExpressionFactory aFactory)
	{
		super(aFactory);
	}
}
