/*
 * Encrypts a string with STSecretCrypt, decrypts it again and prints both, then prints one
 * STExpressionEvaluator expansion whose stenv map holds the FILEDRIVEHOME system property.
 */
import java.util.HashMap;
import java.util.Map;

import com.dalsaro.st.util.STSecretCrypt;
import com.dalsaro.st.util.expressions.STExpressionEvaluator;

/**
 * Encrypts a value with the secret of FILEDRIVEHOME/bin/taeh and decrypts it again, then expands an expression.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String token = STSecretCrypt.encrypt("my database password");
		System.out.println("token:     " + token);
		// decrypt's result goes through new String so it prints as text.
		System.out.println("decrypted: " + new String(STSecretCrypt.decrypt(token)));

		Map<String, String> environment = new HashMap<String, String>();
		// DXAGENT_HOME is the key that ${stenv.home} reads.
		environment.put("DXAGENT_HOME", System.getProperty("FILEDRIVEHOME"));
		STExpressionEvaluator evaluator = new STExpressionEvaluator(environment);
		// dayOffset with '-1' yields yesterday's date in the yyyyMMdd pattern.
		System.out.println("expanded:  " + evaluator.evaluate("${stenv.home}/logs/${dayOffset('yyyyMMdd', '-1')}.log"));
	}
}
