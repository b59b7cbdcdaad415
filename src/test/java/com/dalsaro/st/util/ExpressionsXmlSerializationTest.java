/*
 * Checks three utilities: STExpressionEvaluator's expansion of env, stenv, embedded, named-object
 * and function references; SecureSAXSourceAdapter's handling of external entities during an
 * identity transform; and the class filter of ObjectInputStreamFactory. Each test builds its input
 * in memory or in the TemporaryFolder. The helpers at the end turn XML text into a transform
 * result, an object into serialized bytes, and an expected refusal into its
 * InvalidExpansionException.
 */
package com.dalsaro.st.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalsaro.st.util.expressions.ExpressionFunction;
import com.dalsaro.st.util.expressions.STExpressionEvaluator;
import com.dalsaro.st.util.serialization.ObjectInputStreamFactory;
import com.dalsaro.util.expressions.InvalidExpansionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExpressionsXmlSerializationTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void environmentsExpand() throws Exception
	{
		Map<String, String> env = new HashMap<String, String>();
		env.put("DXAGENT_HOME", "/opt/st");
		env.put("PATH", "/bin");
		STExpressionEvaluator evaluator = new STExpressionEvaluator(env);
		// stenv takes both the full key and the short name: ${stenv.home} finds DXAGENT_HOME,
		// giving /opt/st, while env.PATH reads the plain PATH key of the same map.
		assertEquals("/bin /opt/st /opt/st/bin", evaluator.evaluate("${env.PATH} ${stenv.DXAGENT_HOME} ${stenv.home}/bin"));
		// PATH is in the map, yet ${stenv.PATH} is refused, so stenv reads no plain keys.
		assertRefused(evaluator, "${stenv.PATH}");
		// With true as the first argument, an unresolved reference expands to nothing instead of
		// throwing.
		assertEquals("[]", new STExpressionEvaluator(true, env).evaluate("[${stenv.PATH}]"));

		Map<String, String> other = new HashMap<String, String>();
		other.put("DXAGENT_LOGS", "/var/log");
		// setSTEnvironment keeps the given map itself. Afterwards env.PATH is refused too, so env
		// and stenv both read whichever map is current.
		evaluator.setSTEnvironment(other);
		assertSame(other, evaluator.getSTEnvironment());
		assertEquals("/var/log", evaluator.evaluate("${stenv.logs}"));
		assertRefused(evaluator, "${stenv.home}");
		assertRefused(evaluator, "${env.PATH}");

		// ${embedded} returns the text set here unchanged.
		evaluator.setPGPEmbedded("-----BEGIN PGP-----");
		assertEquals("-----BEGIN PGP-----", evaluator.evaluate("${embedded}"));
		// An unknown name, an empty env key and an unclosed brace are each refused.
		assertRefused(evaluator, "${unknown}");
		assertRefused(evaluator, "${env.}");
		assertRefused(evaluator, "${env.PATH");
	}

	@Test
	public void builtinFunctions() throws Exception
	{
		STExpressionEvaluator evaluator = new STExpressionEvaluator();
		// The expected date is computed the same way, so the assertion holds on any day.
		String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		assertEquals("log-" + yesterday + ".txt", evaluator.evaluate("log-${dayOffset('yyyyMMdd', '-1')}.txt"));
		// An offset without a leading sign is refused with a message about the sign.
		assertTrue(assertRefused(evaluator, "${dayOffset('yyyyMMdd', '1')}").getMessage().contains("Expected sign"));
		assertRefused(evaluator, "${dayOffset('yyyy-qq', '+1')}");

		// resolve normalizes . and .. segments and keeps a leading slash: a/./b/../c becomes a/c.
		assertEquals("a/c", evaluator.evaluate("${resolve('a/./b/../c')}"));
		assertEquals("/y", evaluator.evaluate("${resolve('/x/../y')}"));
		// These are refused: empty text, backslashes, paths that normalize to nothing, a climb
		// above the root, and the root alone.
		for (String path : new String[] { "", "a\\\\b", ".", "a/..", "/..", "/" })
			assertRefused(evaluator, "${resolve('" + path + "')}");
	}

	@Test
	public void extraFunctionsAndNamedEnvironments() throws Exception
	{
		// Shout is registered beside the built-ins. dayOffset with '+0' days and pattern yyyy
		// gives the current year.
		STExpressionEvaluator evaluator = new STExpressionEvaluator(new HashMap<String, String>(), new Shout());
		assertEquals("HELLO " + LocalDate.now().getYear(), evaluator.evaluate("${shout('hello')} ${dayOffset('yyyy', '+0')}"));

		// A named object exposes its getters: account.name calls getName, and account.home can be
		// a function argument, which resolve then normalizes.
		STExpressionEvaluator named = new STExpressionEvaluator("account", new Account());
		assertEquals("alice /home/alice", named.evaluate("${account.name} ${resolve(account.home)}"));
		// A named-object evaluator has no env map, so env references fail.
		assertRefused(named, "${env.PATH}");
		// Even the lenient form refuses a property the object has no getter for, and a null object
		// is refused outright.
		assertRefused(new STExpressionEvaluator(true, "account", new Account()), "${account.missing}");
		assertRefused(new STExpressionEvaluator(false, "account", null), "${account}");
	}

	@Test
	public void secureSAXSourceIgnoresExternalEntities() throws Exception
	{
		// A plain document comes back unchanged from the identity transform.
		assertEquals("<r a=\"1\"><c>x</c><d/></r>", transform("<r a=\"1\"><c>x</c><d/></r>"));

		File secret = mTemp.newFile("secret.txt");
		Files.write(secret.toPath(), "top secret".getBytes(StandardCharsets.UTF_8));
		// The DOCTYPE declares an external entity that points at the temporary file.
		String xml = "<!DOCTYPE r [<!ENTITY ext SYSTEM '" + secret.toURI() + "'>]><r><c>&ext;</c><d>text</d></r>";
		String result = transform(xml);
		// The file's text must not appear, yet the rest of the document still parses and comes
		// through.
		assertFalse(result, result.contains("top secret"));
		assertTrue(result, result.contains("<d>text</d>"));
	}

	@Test
	public void objectInputStreamsReadOnlySafeClasses() throws Exception
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("when", new Date(0));
		map.put("count", 42L);
		// The graph mixes strings, boxed numbers, a HashMap holding a Date and a Long, the Account
		// class, lists and a StringBuilder. toString is compared because Account has no equals.
		List<Object> graph = new ArrayList<Object>(Arrays.asList("text", 7, map, new Account(), Arrays.asList("a", "b"),
			new StringBuilder("sb")));
		assertEquals(graph.toString(), ObjectInputStreamFactory.getObjectInputStream(serialized(graph)).readObject().toString());

		// A File or a URL array, even placed after the accepted graph, makes readObject throw
		// InvalidClassException naming the refused class; for the array, that is its array class
		// name.
		for (Object unsafe : new Object[] { new File("/etc/passwd"), new URL[] { new URL("file:/etc/passwd") } })
		{
			try
			{
				ObjectInputStreamFactory.getObjectInputStream(serialized(Arrays.asList(graph, unsafe))).readObject();
				fail("read a " + unsafe.getClass().getName());
			}
			catch (InvalidClassException expected)
			{
				assertTrue(expected.getMessage().contains(unsafe.getClass().getName()));
			}
		}
	}

	/**
	 * newTransformer with no stylesheet copies its input, so the result shows what the adapter's
	 * source delivers. The XML declaration is left off so results compare as plain strings.
	 */
	private static String transform(String aXml) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(SecureSAXSourceAdapter.adaptFromInputStream(
			new ByteArrayInputStream(aXml.getBytes(StandardCharsets.UTF_8))), new StreamResult(out));
		return out.toString();
	}

	/**
	 * The stream is closed before toByteArray so all written data is flushed into the buffer.
	 */
	private static ByteArrayInputStream serialized(Object aObject) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(aObject);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * fail throws AssertionError, which this catch does not take, so only an
	 * InvalidExpansionException is returned. The last return only satisfies the compiler.
	 */
	private static InvalidExpansionException assertRefused(STExpressionEvaluator aEvaluator, String aText)
	{
		try
		{
			fail(aText + " gave " + aEvaluator.evaluate(aText));
		}
		catch (InvalidExpansionException expected)
		{
			return expected;
		}
		return null;
	}

	/**
	 * The evaluator takes the function name from getMethodName, and the static shout method is
	 * what ${shout(...)} invokes.
	 */
	private static class Shout implements ExpressionFunction
	{
		static String shout(String aText)
		{
			return aText.toUpperCase();
		}

		public String getMethodName()
		{
			return "shout";
		}
	}

	/**
	 * Public and Serializable so it can serve both as a named expression object and as an object
	 * in the serialized graph. toString gives the text the serialization test compares.
	 */
	public static class Account implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String getName()
		{
			return "alice";
		}

		public String getHome()
		{
			return "/home/./alice";
		}

		public String toString()
		{
			return "account";
		}
	}
}
