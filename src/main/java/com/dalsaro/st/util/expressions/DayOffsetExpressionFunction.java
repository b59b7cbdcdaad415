/*
 * Exposes a date-offset helper as an expression function, with getMethodName naming the static
 * method to register.
 */
package com.dalsaro.st.util.expressions;

import com.dalsaro.st.util.CommonUtils;
import com.dalsaro.util.expressions.InvalidExpansionException;

public class DayOffsetExpressionFunction implements ExpressionFunction {
	public static String dayOffset(String aFormat, String aDayOffset) throws InvalidExpansionException {
		return CommonUtils.applyDateOffset(aFormat, aDayOffset);
	}

	@Override
	public String getMethodName() {
		// Must match the static method's name, or registration's method lookup fails.
		return "dayOffset";
	}
}
