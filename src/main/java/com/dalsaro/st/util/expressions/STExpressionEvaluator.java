package com.dalsaro.st.util.expressions;

import com.dalsaro.util.expressions.ExpressionBuiltins;
import com.dalsaro.util.expressions.ExpressionEvaluator;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class STExpressionEvaluator extends ExpressionEvaluator {

	private static final String DXAGENT_PREFIX = "DXAGENT_";

	private Map<String, String> mRawEnv = null;
	private Map<String, String> mSTEnv = null;

	private String mPGPEmbedded = null;

	private static final Logger sLogger = Logger.getLogger(STExpressionEvaluator.class);

	public STExpressionEvaluator() {
		this(false, null);
	}

	public STExpressionEvaluator(Map<String, String> aST) {
		this(false, aST);
	}

	public STExpressionEvaluator(Map<String, String> aST, ExpressionFunction aExpExt) {
		this (false, aST);
		// The extra function is registered after dayOffset, and only by this constructor.
		registerFunctions(aExpExt);
	}

	public STExpressionEvaluator(boolean aAllowNullFlg) {
		this(aAllowNullFlg, null);
	}

	public STExpressionEvaluator(boolean aAllowNullFlg, Map<String, String> aST) {
		super(aAllowNullFlg);
		// These builtins are registered before any environment or extra function, so every
		// constructor offers resolve.
		STBuiltins.register(mContext, mResolver);

		setSTEnvironment(aST);

		/* Register method to expand day time window */
		registerFunctions(new DayOffsetExpressionFunction());
	}

	public void setSTEnvironment(Map<String, String> aST) {
		if (aST == null)
			mRawEnv = new HashMap<String, String>();
		else
			mRawEnv = aST;
		addVariable("env", mRawEnv);

		/*
		 * Add environment variables dynamically. Since we care only about ST variables, indentify the variables with DXAGENT_ prefix. If
		 * variable is found modify the context with additional entry by stripping DXAGENT_ prefix and for convenient access transform the
		 * rest of the variable name to lowercase and use that as the key.
		 */
		mSTEnv = new HashMap<String, String>();
		for (Map.Entry<String, String> anEntry : mRawEnv.entrySet()) {
			String key = anEntry.getKey();
			String val = anEntry.getValue();
			if (key.startsWith(DXAGENT_PREFIX)) {
				mSTEnv.put(key, val);

				// For example, "DXAGENT_HOME" is stored under both "DXAGENT_HOME" and "home". Keys
				// that differ only in case, such as "DXAGENT_Home", share one short key, and the
				// one iterated last wins.
				String shortKey = key.substring(DXAGENT_PREFIX.length()).toLowerCase();
				mSTEnv.put(shortKey, val);
			}
		}
		addVariable("stenv", mSTEnv);
	}

	public Map<String, String> getSTEnvironment() {
		return mRawEnv;
	}

	public void setPGPEmbedded(String aPGPEmbedded) {
		mPGPEmbedded = aPGPEmbedded;
		addVariable("embedded", mPGPEmbedded);
	}

	public String getPGPEmbedded() {
		return mPGPEmbedded;
	}

	public STExpressionEvaluator(String aEnvironmentName, Object aEnvironment) {
		super(false);
		// Unlike the map-based constructors, this one sets neither "env" nor "stenv" and does not
		// register dayOffset.
		STBuiltins.register(mContext, mResolver);
		setEnvironment(aEnvironmentName, aEnvironment);
	}

	public STExpressionEvaluator(boolean aAllowNullFlg, String aEnvironmentName, Object aEnvironment) {
		super(aAllowNullFlg);
		STBuiltins.register(mContext, mResolver);
		setEnvironment(aEnvironmentName, aEnvironment);
	}

	public void setEnvironment(String aEnvironmentName, Object aEnvironment) {
		// A null environment adds no variable under aEnvironmentName.
		if (aEnvironment == null)
			aEnvironment = new Object();
		else
			addVariable(aEnvironmentName, aEnvironment);
	}

	private void registerFunctions(ExpressionFunction aExpFunc) {
		try {
			ExpressionBuiltins.addBuiltinFunction(mContext, aExpFunc.getClass(), aExpFunc.getMethodName());
		} catch (NoSuchMethodException theExp) {
			// A failed lookup is only logged, leaving that function unavailable while the
			// evaluator still works.
			sLogger.error(aExpFunc.getMethodName(), theExp);
		}
	}
}
