package com.dalsaro.st.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsaro.io.SubstitutionMapEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

public class StreamsTest
{
	@Test
	public void asciiInputStreamNormalisesLineEndings() throws IOException
	{
		assertEquals("ab\ncd\n\nef", readAll(ascii("ab\r\ncd\r\n\r\nef", 1024, false), 100));
		assertEquals("ab\r\ncd\r\n\r\nef\r\n", readAll(ascii("ab\ncd\r\n\r\nef\n", 1024, true), 100));
	}

	@Test
	public void asciiInputStreamReadByteByByteEndsWithoutAnExtraByte() throws IOException
	{
		assertEquals("ab\r\ncd\r\n\r\nef", readSingle(ascii("ab\r\ncd\r\n\r\nef", 4, true)));
		ASCIIInputStream in = ascii("", 4, false);
		assertEquals(-1, in.read(new byte[8]));
	}

	@Test
	public void asciiInputStreamKeepsLoneCarriageReturns() throws IOException
	{
		assertEquals("a\rb\r\rc\n\r", readAll(ascii("a\rb\r\rc\r\n\r", 1024, false), 100));
		// the CR ends the first buffer of four source bytes
		assertEquals("abc\rd", readAll(ascii("abc\rd", 4, false), 100));
		assertEquals("abc\nd", readAll(ascii("abc\r\nd", 4, false), 100));
		assertEquals("abc\r\nd", readAll(ascii("abc\r\nd", 4, true), 100));
		assertEquals("abc\r", readSingle(ascii("abc\r", 4, false)));
	}

	@Test
	public void asciiInputStreamChunksAndParts() throws IOException
	{
		ASCIIInputStream chunked = new ASCIIInputStream(bytes("0123456789\n"), 4, true, true);
		byte[] buffer = new byte[100];
		int n;
		StringBuilder all = new StringBuilder();
		while ((n = chunked.read(buffer)) != -1)
		{
			assertTrue(n <= 4);
			all.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
		}
		assertEquals("0123456789\r\n", all.toString());

		ASCIIInputStream parts = ascii("12\r\n45678abc", 4, false);
		parts.resetLengthOfContainedStream(5);
		assertEquals("12\n4", readAll(parts, 100));
		assertEquals(5, parts.getBinaryContentLength());
		parts.resetLengthOfContainedStream(3);
		assertEquals("567", readAll(parts, 2));
		parts.resetLengthOfContainedStream(-1);
		assertEquals("8abc", readSingle(parts));
		assertEquals(4, parts.getBinaryContentLength());
	}

	@Test
	public void asciiOutputStreamNormalisesLineEndings() throws IOException
	{
		byte[] text = "a\r\nb\nc\rd\r\r\n".getBytes(StandardCharsets.US_ASCII);
		for (boolean wantCR : new boolean[] { false, true })
		{
			String expected = wantCR ? "a\r\nb\r\ncd\r\n" : "a\nb\ncd\n";
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			new ASCIIOutputStream(whole, wantCR).write(text);
			assertEquals(expected, whole.toString("US-ASCII"));

			ByteArrayOutputStream parts = new ByteArrayOutputStream();
			ASCIIOutputStream out = new ASCIIOutputStream(parts, wantCR);
			out.write(text, 0, 3);
			for (int i = 3; i < 6; i++)
				out.write(text[i]);
			out.write(text, 6, text.length - 6);
			assertEquals(expected, parts.toString("US-ASCII"));
		}
	}

	@Test
	public void substitutionReplacesByteSequences() throws IOException
	{
		assertEquals("a\r\nb\r\n", readAll(substitution("a\nb\n", 4096, "\n", "\r\n"), 100));
		assertEquals("a\r\nb\r\n", readSingle(substitution("a\nb\n", 4096, "\n", "\r\n")));
		assertEquals("say hello now", readSingle(substitution("say ${x} now", 4096, "${x}", "hello")));
	}

	@Test
	public void substitutionRules() throws IOException
	{
		// a key split across reads of a source that gives three bytes at a time, and a value longer than the array
		InputStream in = substitution(trickle("say ${x}, ${x}!"), 16, "${x}", "hello world");
		assertEquals("say hello world, hello world!", readAll(in, 3));
		// the first matching entry wins
		assertEquals("1 2", readAll(substitution("ab b", 4096, "ab", "1", "a", "x", "b", "2"), 100));
		assertEquals("x2 2", readAll(substitution("ab b", 4096, "a", "x", "ab", "1", "b", "2"), 100));
		// a key cut off at the end is copied as it is
		assertEquals("a hello ${x", readAll(substitution("a ${x} ${x", 4096, "${x}", "hello"), 100));
	}

	@Test
	public void nativeLineTerminatedInputStreamWritesTheLineSeparator() throws IOException
	{
		String separator = System.getProperty("line.separator");
		assertEquals("a" + separator + "b" + separator + "x",
			readAll(new NativeLineTerminatedInputStream(bytes("a\r\nb\n\r\r\rx")), 100));
		assertEquals("x", readSingle(new NativeLineTerminatedInputStream(bytes("\r\r\rx"))));
	}

	private static ByteArrayInputStream bytes(String aText)
	{
		return new ByteArrayInputStream(aText.getBytes(StandardCharsets.US_ASCII));
	}

	private static ASCIIInputStream ascii(String aText, int aBufferSize, boolean aWantCR)
	{
		return new ASCIIInputStream(bytes(aText), aBufferSize, aWantCR, false);
	}

	/** A source that gives at most three bytes a read. */
	private static InputStream trickle(String aText)
	{
		return new FilterInputStream(bytes(aText))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 3));
			}
		};
	}

	private static InputStream substitution(String aText, int aBufferSize, String... aKeysAndValues)
	{
		return substitution(bytes(aText), aBufferSize, aKeysAndValues);
	}

	private static InputStream substitution(InputStream aSource, int aBufferSize, String... aKeysAndValues)
	{
		ArrayList map = new ArrayList();
		for (int i = 0; i < aKeysAndValues.length; i += 2)
			map.add(new SubstitutionMapEntry(aKeysAndValues[i].getBytes(StandardCharsets.US_ASCII),
				aKeysAndValues[i + 1].getBytes(StandardCharsets.US_ASCII)));
		return new ByteSequenceSubstitutionInputStream(aSource, map, aBufferSize);
	}

	private static String readAll(InputStream aIn, int aArraySize) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[aArraySize];
		int n;
		while ((n = aIn.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toString("US-ASCII");
	}

	private static String readSingle(InputStream aIn) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = aIn.read()) != -1)
			out.write(c);
		return out.toString("US-ASCII");
	}
}
