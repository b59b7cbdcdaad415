/*
 * Adds a resolve function to an expression context. register exposes the private static resolve
 * method as a builtin, and resolve turns a path via InferPath against "/" and rejects empty input,
 * input containing a backslash, and a result that is only the root.
 */
package com.dalsaro.st.util.expressions;

import com.dalsaro.st.util.InferPath;
import com.dalsaro.util.expressions.ExpressionBuiltins;
import com.dalsaro.util.expressions.ExpressionContext;
import com.dalsaro.util.expressions.ExpressionResolver;
import com.dalsaro.util.expressions.InvalidExpansionException;

final class STBuiltins {
	private STBuiltins() {
	}

	private static String resolve(String aPath) throws InvalidExpansionException {
		if (aPath == null || aPath.length() == 0)
			throw new InvalidExpansionException("Null or empty path");
		
		if (aPath.indexOf("\\") != -1)
			throw new InvalidExpansionException("Path may not contain '\\' character");

		// Checked on the raw input, because resolving against "/" hides whether the input was
		// relative.
		boolean isAbsolute = (aPath.charAt(0) == '/');
		
		String path = InferPath.resolve(aPath, "/");	// Resolved against "/", so it starts with "/"
		if (isAbsolute == false) {
			try {
				path = path.substring(1);				// So strip the first "/"
			}
			catch (StringIndexOutOfBoundsException theExp) {
				// Reached when resolution yields an empty string, so substring(1) has no character
				// to skip.
				throw new InvalidExpansionException ("Null or empty path resolution");
			}
		}

		if (path == null || path.length() == 0)
			throw new InvalidExpansionException ("Null or empty path resolution");

		// Rejects a result that is only the root slash.
		if (path.equals("/")) {
			throw new InvalidExpansionException ("Invalid path resolution: " + path);
		}

		return path;
	}

	static void register(ExpressionContext aContext, ExpressionResolver aResolver) {
		try {
			/* Register resolve() so that it may be invoked using aContext */
			ExpressionBuiltins.addBuiltinFunction(aContext, STBuiltins.class, "resolve");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

}
