/*
 * Builds an SSLContext from a key store and an optional trust store and answers simple questions
 * about peer certificates and client authentication. createSSLContext fills in default algorithm
 * names, wraps each X509 key manager so the given private-key alias is used, and picks trust
 * managers from the trust store or, without one, a single NullX509TrustManager. The constants hold
 * default names for the standard and the IBM providers.
 */
package com.dalsaro.st.util;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.log4j.Logger;

public class SSLUtils
{
	private static final Logger			sLogger	= Logger.getLogger(SSLUtils.class);

	public static final String			DEFAULT_SSL_PROTOCOL = "TLS";
	public static final String			DEFAULT_AIX_SSL_PROTOCOL = "SSL_TLS";
	public static final String			DEFAULT_SSL_KEY_ALGORITHM = "SunX509";
	public static final String			DEFAULT_AIX_SSL_KEY_ALGORITHM = "IbmX509";
	public static final String			DEFAULT_SSL_TRUST_ALGORITHM = "SunX509";
	public static final String			DEFAULT_AIX_SSL_TRUST_ALGORITHM = "IbmX509";
	/**
	 * The cipher lists are single strings separated by a comma and a space, so callers that split
	 * them must trim each name.
	 */
	public static final String			DEFAULT_CIPHERS = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, TLS_DHE_DSS_WITH_AES_256_GCM_SHA384, TLS_DHE_DSS_WITH_AES_256_CBC_SHA256, TLS_DHE_RSA_WITH_AES_256_CBC_SHA256, TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, TLS_DHE_DSS_WITH_AES_128_GCM_SHA256, TLS_DHE_DSS_WITH_AES_128_CBC_SHA256, TLS_DHE_RSA_WITH_AES_128_CBC_SHA256, TLS_RSA_WITH_AES_256_CBC_SHA256, TLS_EMPTY_RENEGOTIATION_INFO_SCSV";
	public static final String			DEFAULT_AIX_CIPHERS = "SSL_ECDHE_RSA_WITH_AES_256_GCM_SHA384, SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA384, SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256, SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA256, SSL_DHE_RSA_WITH_AES_256_GCM_SHA384, SSL_DHE_DSS_WITH_AES_256_GCM_SHA384, SSL_DHE_DSS_WITH_AES_256_CBC_SHA256, SSL_DHE_RSA_WITH_AES_256_CBC_SHA256, SSL_DHE_RSA_WITH_AES_128_GCM_SHA256, SSL_DHE_DSS_WITH_AES_128_GCM_SHA256, SSL_DHE_DSS_WITH_AES_128_CBC_SHA256, SSL_DHE_RSA_WITH_AES_128_CBC_SHA256, SSL_RSA_WITH_AES_256_CBC_SHA256, TLS_EMPTY_RENEGOTIATION_INFO_SCSV";
	public static final String			DEFAULT_SSL_PROTOCOLS = "TLSv1, TLSv1.1, TLSv1.2";

	private SSLUtils()
	{
	}

	public static SSLContext createSSLContext(KeyStore privateKeyStore, char[] password, String privateKeyAlias, KeyStore trustStore, String keyAlgorithm, String trustAlgorithm) throws KeyStoreException, UnrecoverableKeyException, KeyManagementException
	{
		KeyManager[]			km = null;
		TrustManager[]			tm = null;
		SSLContext				context;

		// Create key manager
		if (keyAlgorithm == null || keyAlgorithm.length() == 0)
		{
			// Null and empty algorithm names both fall back to the Sun defaults.
			keyAlgorithm = DEFAULT_SSL_KEY_ALGORITHM;
		}
		if (trustAlgorithm == null || trustAlgorithm.length() == 0)
		{
			trustAlgorithm = DEFAULT_SSL_TRUST_ALGORITHM;
		}

		KeyManagerFactory kf = null;
		try
		{
			kf = KeyManagerFactory.getInstance(keyAlgorithm);
			kf.init(privateKeyStore, password);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Only the message is kept; the original exception is not attached as a cause.
			throw new RuntimeException("Key Algorithm is not found: " + e.getMessage());
		}
		// Key managers of other types are passed through unwrapped.
		km = kf.getKeyManagers();
		for (int i = 0; i < km.length; i++)
		{
			if (km[i] instanceof X509KeyManager)
			{   
				km[i] = new AliasX509KeyManager(km[i], privateKeyAlias);
			}
		}

		// Create trust manager
		if (trustStore != null)
		{
			TrustManagerFactory tf = null;
			try
			{
				tf = TrustManagerFactory.getInstance(trustAlgorithm);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException("Trust algorithm is not found: " + e.getMessage());
			}
			tf.init(trustStore);
			tm = tf.getTrustManagers();
		}
		else
		{
			// A null trust store replaces trust-store checking with this one manager.
			tm = new NullX509TrustManager[1];
			tm[0] = new NullX509TrustManager();
		}

		try
		{
			// The protocol name is fixed here and does not come from the protocol constants above.
			context = SSLContext.getInstance("SSL");
			context.init(km, tm, new SecureRandom());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException("SSL algorithm is not found: " + e.getMessage());
		}

		return context;

	}

	public static final Certificate[] getClientCertificateChain(SSLSession sslSession)
	{
		Certificate[] chain ;
		try
		{
			// Despite the method name, this returns whatever the peer presented, on either side of
			// the connection.
			chain = sslSession.getPeerCertificates ();
		}
		catch (SSLPeerUnverifiedException e)
		{
			sLogger.error ("Errror during peer identity verification: ", e);
			// A peer that was not verified yields null rather than an exception, so callers must
			// check for null.
			chain = null;
		}

		return chain;
	}

	public static boolean isClientCertRequired (SSLEngine sslEngine)
	{
		// A null engine gives false from all three checks, including isClientCertNone.
		return (sslEngine != null) && sslEngine.getNeedClientAuth ();
	}

	public static boolean isClientCertOptional (SSLEngine sslEngine)
	{
		return (sslEngine != null) && sslEngine.getWantClientAuth ();
	}

	public static boolean isClientCertNone (SSLEngine sslEngine)
	{
		return (sslEngine != null) && ! sslEngine.getNeedClientAuth () && ! sslEngine.getWantClientAuth ();
	}

}
