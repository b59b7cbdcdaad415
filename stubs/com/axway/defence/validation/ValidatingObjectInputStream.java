// Stand-in for com.axway.defence.validation.ValidatingObjectInputStream, a validation library that no registry
// serves; it hands on to commons-io's ValidatingObjectInputStream.
package com.axway.defence.validation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An ObjectInputStream that refuses, with InvalidClassException, every class whose name matches none of the
 * patterns ('*' and '?' wildcards).
 */
public class ValidatingObjectInputStream extends org.apache.commons.io.serialization.ValidatingObjectInputStream
{
	public ValidatingObjectInputStream(InputStream aInput, List<String> aPatterns) throws IOException
	{
		super(aInput);
		accept(aPatterns.toArray(new String[0]));
	}
}
