/*
 * Contract for expression extensions, each naming one method to expose.
 */
package com.dalsaro.st.util.expressions;

public interface ExpressionFunction {
	String getMethodName();
}
