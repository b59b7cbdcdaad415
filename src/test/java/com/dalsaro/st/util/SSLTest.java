/*
 * Tests SSLUtils.createSSLContext, the alias-bound key managers, OneCertX509TrustManager,
 * SSLUtils's client-auth queries on an SSLEngine, and CiphersUtils's FIPS suite lists. loadKeys
 * reads the two self-signed keys of keys.p12 once for all tests, and trusting wraps one
 * certificate into an in-memory trust store. handshake runs a real TLS handshake over loopback,
 * with the server socket served on a single-thread executor. It returns both sessions, so a test
 * can inspect the peer certificates each side saw.
 */
package com.dalsaro.st.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * keys.p12 (store and key password changeit) was made with keytool -genkeypair -keyalg RSA -keysize 2048, a
 * self-signed key under the alias ServerKey (CN=server) and one under OtherKey (CN=other); PKCS12 keeps the aliases in
 * lower case.
 */
public class SSLTest
{
	/**
	 * The same password opens the store and each key in it.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static KeyStore sKeys;
	private static X509Certificate sServer;
	private static X509Certificate sOther;

	@BeforeClass
	public static void loadKeys() throws Exception
	{
		sKeys = KeyStore.getInstance("PKCS12");
		try (InputStream in = SSLTest.class.getResourceAsStream("/keys.p12"))
		{
			sKeys.load(in, PASSWORD);
		}
		// The mixed-case aliases still find the lower-case PKCS12 entries.
		sServer = (X509Certificate) sKeys.getCertificate("ServerKey");
		sOther = (X509Certificate) sKeys.getCertificate("OtherKey");
	}

	@Test
	public void createSSLContextConnectsWithTheAliasKey() throws Exception
	{
		// The client presents OtherKey and trusts only the server certificate; no algorithm names
		// are given.
		SSLContext client = SSLUtils.createSSLContext(sKeys, PASSWORD, "OtherKey", trusting(sServer), "", null);
		// The upper-case SERVERKEY still selects the server key, which the client sees as its
		// peer. With client auth off, the server gets no client chain, hence null.
		SSLSession[] sessions = handshake(SSLUtils.createSSLContext(sKeys, PASSWORD, "SERVERKEY", null, null, ""), false, client);
		assertEquals(sServer, sessions[1].getPeerCertificates()[0]);
		assertNull(SSLUtils.getClientCertificateChain(sessions[0]));

		// the other alias of the same store, and a client with no trust store that trusts every server
		SSLContext trustAll = SSLUtils.createSSLContext(sKeys, PASSWORD, "ServerKey", null, "SunX509", "SunX509");
		sessions = handshake(SSLUtils.createSSLContext(sKeys, PASSWORD, "otherkey", null, null, null), false, trustAll);
		assertEquals(sOther, sessions[1].getPeerCertificates()[0]);
	}

	@Test
	public void trustStoreAndClientCertificates() throws Exception
	{
		// Each side trusts only the other's certificate and the server demands client auth, so the
		// chain the server saw starts with OtherKey's certificate.
		SSLContext server = SSLUtils.createSSLContext(sKeys, PASSWORD, "ServerKey", trusting(sOther), null, null);
		SSLContext client = SSLUtils.createSSLContext(sKeys, PASSWORD, "OtherKey", trusting(sServer), null, null);
		Certificate[] chain = SSLUtils.getClientCertificateChain(handshake(server, true, client)[0]);
		assertEquals(sOther, chain[0]);

		// A client trusting the wrong certificate fails the handshake.
		assertHandshakeFails(server, SSLUtils.createSSLContext(sKeys, PASSWORD, "OtherKey", trusting(sOther), null, null));
		// A client presenting ServerKey, which the server does not trust, fails once client auth
		// is required.
		assertHandshakeFails(server, SSLUtils.createSSLContext(sKeys, PASSWORD, "ServerKey", null, null, null), true);
	}

	@Test
	public void unknownAlgorithmsAreRefused() throws Exception
	{
		// An unknown algorithm in either position raises a RuntimeException saying it was not
		// found.
		for (String[] algorithms : new String[][] { { "NoSuchX509", null }, { null, "NoSuchX509" } })
		{
			try
			{
				SSLUtils.createSSLContext(sKeys, PASSWORD, "ServerKey", trusting(sServer), algorithms[0], algorithms[1]);
				fail("accepted " + Arrays.toString(algorithms));
			}
			catch (RuntimeException expected)
			{
				assertTrue(expected.getMessage().contains("not found"));
			}
		}
	}

	@Test
	public void clientAuthenticationOfEngines() throws Exception
	{
		// A default engine neither wants nor needs client certificates.
		SSLEngine engine = SSLContext.getDefault().createSSLEngine();
		assertTrue(SSLUtils.isClientCertNone(engine));
		engine.setWantClientAuth(true);
		assertTrue(SSLUtils.isClientCertOptional(engine));
		assertFalse(SSLUtils.isClientCertRequired(engine) || SSLUtils.isClientCertNone(engine));
		// Setting need replaces want, so the engine reads as required only. A null engine reads as
		// none of the three.
		engine.setNeedClientAuth(true);
		assertTrue(SSLUtils.isClientCertRequired(engine));
		assertFalse(SSLUtils.isClientCertOptional(engine) || SSLUtils.isClientCertNone(engine));
		assertFalse(SSLUtils.isClientCertRequired(null) || SSLUtils.isClientCertOptional(null) || SSLUtils.isClientCertNone(null));
	}

	@Test
	public void aliasKeyManagersChooseTheirAlias() throws Exception
	{
		AliasX509KeyManager manager = new AliasX509KeyManager(baseKeyManager(), "ServerKey");
		// Socket-side choices return the store's lower-case alias, and only for a matching key
		// type. The key is RSA, so EC gives null, while a client list with EC first still finds
		// RSA.
		assertEquals("serverkey", manager.chooseServerAlias("RSA", null, null));
		assertEquals("serverkey", manager.chooseClientAlias(new String[] { "EC", "RSA" }, null, null));
		assertNull(manager.chooseServerAlias("EC", null, null));
		// Engine-side choices return the alias as configured, with its case kept.
		assertEquals("ServerKey", manager.chooseEngineServerAlias("RSA", null, null));
		assertEquals("ServerKey", manager.chooseEngineClientAlias(new String[] { "RSA" }, null, null));
		assertEquals(sServer, manager.getCertificateChain("serverkey")[0]);
		assertEquals(sKeys.getKey("ServerKey", PASSWORD), manager.getPrivateKey("serverkey"));

		// An alias not in the store, or none at all, gives null from every choice.
		AliasX509KeyManager missing = new AliasX509KeyManager(baseKeyManager(), "missing");
		assertNull(missing.chooseServerAlias("RSA", null, null));
		assertNull(missing.chooseClientAlias(new String[] { "RSA" }, null, null));
		AliasX509KeyManager none = new AliasX509KeyManager(baseKeyManager(), null);
		assertNull(none.chooseServerAlias("RSA", null, null));
		assertNull(none.chooseEngineServerAlias("RSA", null, null));
		assertNull(none.chooseEngineClientAlias(new String[] { "RSA" }, null, null));

		X509Certificate[] chain = { sOther };
		// The chain given here is returned for any alias, in place of the store's chain.
		AliasX509KeyManager withChain = new AliasX509KeyManagerWithChain(baseKeyManager(), "ServerKey", chain);
		assertArrayEquals(chain, withChain.getCertificateChain("serverkey"));
		assertArrayEquals(chain, withChain.getCertificateChain("anything"));
	}

	@Test
	public void oneCertTrustManagerTrustsOneCertificate() throws Exception
	{
		// Trusts a chain whose first certificate is OtherKey's, with extra certificates after it
		// allowed, in both client and server checks.
		OneCertX509TrustManager trust = new OneCertX509TrustManager(sOther);
		trust.checkClientTrusted(new X509Certificate[] { sOther }, "RSA");
		trust.checkServerTrusted(new X509Certificate[] { sOther, sServer }, "RSA");
		// A refusal message carries the hex MD5 of the expected and received public keys, compared
		// in lower case.
		String expected = md5(sOther);
		String received = md5(sServer);
		// A wrong certificate, an empty chain and null are refused on both sides; only the wrong
		// certificate's message is checked for digests.
		for (X509Certificate[] chain : new X509Certificate[][] { { sServer }, {}, null })
		{
			for (boolean client : new boolean[] { true, false })
			{
				try
				{
					if (client)
						trust.checkClientTrusted(chain, "RSA");
					else
						trust.checkServerTrusted(chain, "RSA");
					fail("trusted " + Arrays.toString(chain));
				}
				catch (CertificateException e)
				{
					String message = e.getMessage().toLowerCase();
					// && binds tighter than ||, so the digest test applies only to non-empty
					// chains.
					assertTrue(message, chain == null || chain.length == 0 || message.contains(expected) && message.contains(received));
				}
			}
		}

		// a server that checks its clients with it
		SSLContext server = SSLContext.getInstance("TLS");
		// The manager also guards a real server: the OtherKey client is accepted and a ServerKey
		// client refused.
		server.init(new KeyManager[] { new AliasX509KeyManager(baseKeyManager(), "ServerKey") }, new TrustManager[] { trust }, null);
		SSLContext client = SSLUtils.createSSLContext(sKeys, PASSWORD, "OtherKey", null, null, null);
		assertEquals(sOther, handshake(server, true, client)[0].getPeerCertificates()[0]);
		assertHandshakeFails(server, SSLUtils.createSSLContext(sKeys, PASSWORD, "ServerKey", null, null, null), true);
	}

	@Test
	public void fipsCipherSuites()
	{
		String[] suites = CiphersUtils.getFipsSslCipherSuites();
		assertEquals("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", suites[0]);
		assertEquals("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", suites[suites.length - 1]);
		// true reverses the order.
		String[] reversed = CiphersUtils.getFipsSslCipherSuites(true);
		assertEquals("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", reversed[0]);
		assertEquals(suites[0], reversed[reversed.length - 1]);
		// Changing a returned array does not alter the next call's result.
		suites[0] = "changed";
		assertEquals("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", CiphersUtils.getFipsSslCipherSuites()[0]);

		String os = System.getProperty("os.name");
		// With an AIX os.name, every suite except the leading SCSV uses an SSL_ name in place of
		// TLS_.
		System.setProperty("os.name", "IBM AIX");
		try
		{
			String[] aix = CiphersUtils.getFipsSslCipherSuites(true);
			assertEquals("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", aix[0]);
			assertEquals("SSL_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", aix[aix.length - 1]);
			for (int i = 1; i < aix.length; i++)
				assertFalse(aix[i], aix[i].contains("TLS"));
		}
		finally
		{
			// Restored so later tests see the real system.
			System.setProperty("os.name", os);
		}
	}

	private static KeyStore trusting(X509Certificate aCertificate) throws Exception
	{
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		// load with nulls creates an empty store to hold the one trusted certificate.
		trustStore.load(null, null);
		trustStore.setCertificateEntry("trusted", aCertificate);
		return trustStore;
	}

	private static X509KeyManager baseKeyManager() throws Exception
	{
		// The unfiltered SunX509 manager over the same store, which the alias managers wrap.
		KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
		factory.init(sKeys, PASSWORD);
		return (X509KeyManager) factory.getKeyManagers()[0];
	}

	private static String md5(X509Certificate aCertificate) throws Exception
	{
		// Lower-case hex of the MD5 of the public key's encoding, to match the refusal messages.
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(aCertificate.getPublicKey().getEncoded()))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * Only whether a flag is passed counts, not its value: any argument turns client auth on. An
	 * exception from either side counts as the expected failure.
	 */
	private static void assertHandshakeFails(SSLContext aServer, SSLContext aClient, boolean... aNeedClientAuth)
	{
		try
		{
			handshake(aServer, aNeedClientAuth.length > 0, aClient);
			fail("handshake succeeded");
		}
		catch (Exception expected)
		{
		}
	}

	/**
	 * @return the server's and the client's session of one handshake on the loopback address
	 */
	private static SSLSession[] handshake(SSLContext aServer, boolean aNeedClientAuth, SSLContext aClient) throws Exception
	{
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client.
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try (SSLServerSocket server = (SSLServerSocket) aServer.getServerSocketFactory().createServerSocket(0, 1, loopback))
		{
			server.setNeedClientAuth(aNeedClientAuth);
			// accept blocks, so the server side runs on the executor while this thread connects.
			Future<SSLSession> serverSide = executor.submit(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept())
				{
					socket.startHandshake();
					return socket.getSession();
				}
			});
			try (SSLSocket client = (SSLSocket) aClient.getSocketFactory().createSocket(loopback, server.getLocalPort()))
			{
				// The 10-second limits keep a stalled handshake from hanging the test.
				client.setSoTimeout(10000);
				client.startHandshake();
				// Waits for the server's handshake too, then returns the server's session first.
				return new SSLSession[] { serverSide.get(10, TimeUnit.SECONDS), client.getSession() };
			}
		}
		finally
		{
			// shutdownNow interrupts the server task if the client side failed before it finished;
			// closing the server socket also releases a blocked accept.
			executor.shutdownNow();
		}
	}
}
