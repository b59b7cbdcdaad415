package com.dalsaro.st.util.serialization;

import com.axway.defence.validation.ValidatingObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * A simple factory class to instantiate a safe/hardened ObjectInputStream.
 */
public final class ObjectInputStreamFactory {
	/**
	 * Get a hardened ObjectInputStream that will only deserialize classes that meet the pattern(s) provided in the
	 * safe-deserialization.txt file.
	 *
	 * @param aInputStream The input stream to read the serialized object from.
	 *
	 * @return an ObjectInputStream that meets the hardened serialization requirement.
	 *
	 * @throws IOException Thrown if the patterns could not be loaded or the stream could not be created.
	 *
	 * @see ObjectInputStream#ObjectInputStream(InputStream)
	 */
	public static ObjectInputStream getObjectInputStream(InputStream aInputStream) throws IOException {
		// getInstance rethrows the IOException cached from the single load attempt, so after one
		// failure every call here fails the same way.
		return
			new ValidatingObjectInputStream(
				aInputStream,
				SafeDeserializationPatterns.getInstance().getPatterns()
			);
	}
}
