package com.dalsaro.st.util.serialization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the safe-deserialization.txt pattern file once to be used as the singleton provider.
 * <br>
 * This is all done in an on-demand Holder style. Failure to load the patterns will be deferred to the point when the
 * instance of this class is actually attempted to be used.
 */
final class SafeDeserializationPatterns {
	/**
	 * The resource file holding the class name patterns, one per line; blank lines are ignored.
	 */
	private static final String PATTERNS_FILENAME = "safe-deserialization.txt";

	/**
	 * Singleton-style lazy load.
	 */
	private static class InstanceHolder {
		/**
		 * JVM class initialization runs this once and thread-safely, on the first access to
		 * InstanceHolder.
		 */
		private static final SafeDeserializationPatterns sInstance = new SafeDeserializationPatterns();
	}

	/**
	 * Will be null unless the pattern load failed in which case this will cache the exception that actually occurred
	 * so the instance creation does not fail and the caller can handle it when the instance of this class is
	 * attempted to be used.
	 */
	private IOException mInitializationException = null;

	/**
	 * The unmodifiable list of patterns as read from the safe-deserialization.txt resource file.
	 *
	 * @see #PATTERNS_FILENAME
	 */
	private List<String> mSafeDeserializationPatterns = null;

	/**
	 * This is a singleton and its instance should not be created outside of {@link #getInstance()}.
	 */
	private SafeDeserializationPatterns() {
		try {
			loadPatterns();
		}
		catch (IOException theException) {
			// The exception is stored rather than thrown, so the holder's initialization completes
			// and callers get a checked IOException instead of an initialization error.
			mInitializationException = theException;
		}
	}

	/**
	 * Gets the singleton instance of this class (never null).
	 *
	 * @return the singleton instance of this class (never null).
	 *
	 * @throws IOException if {@link #mInitializationException} is not null; this will be the exception thrown from the
	 *                     call to {@link #loadPatterns()}.
	 */
	public static SafeDeserializationPatterns getInstance() throws IOException {
		/*
		 * The holder class is initialized only once, on first access.
		 */
		SafeDeserializationPatterns instance = InstanceHolder.sInstance;
		// A failed load is never retried. The same exception object is thrown on every call.
		if (instance.mInitializationException != null) {
			throw instance.mInitializationException;
		}
		return instance;
	}

	/**
	 * Get the unmodifiable List of maintained class name patterns.
	 *
	 * @return the unmodifiable List of maintained class name patterns.
	 */
	public List<String> getPatterns() throws IOException {
		// Never null when reached through getInstance, because it throws whenever the load failed.
		return mSafeDeserializationPatterns;
	}

	/**
	 * This method will read the patterns from the patterns resource file.
	 *
	 * @throws IOException Throw if an I/O exception occurs reading the pattern file.
	 */
	private void loadPatterns() throws IOException {
		InputStream patternsStream = this.getClass().getClassLoader().getResourceAsStream(PATTERNS_FILENAME);
		if (patternsStream == null) {
			throw new IOException("Resource not found: " + PATTERNS_FILENAME);
		}
		try (BufferedReader br = new BufferedReader(
			new InputStreamReader(
				patternsStream
			)
		)) {
			String pattern;
			List<String> patterns = new ArrayList<>();

			while ((pattern = br.readLine()) != null) {
				// Surrounding whitespace is dropped and whitespace-only lines are skipped.
				// Duplicates are kept.
				pattern = pattern.trim();
				if (pattern.length() > 0) {
					patterns.add(pattern);
				}
			}

			// Assigned only after the whole file is read, so a read error leaves the list null.
			mSafeDeserializationPatterns = Collections.unmodifiableList(patterns);
		}
	}
}
