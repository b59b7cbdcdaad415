/*
 * An X509TrustManager whose two checks return without throwing for any chain, so no certificate is
 * refused, and which reports an empty array of accepted issuers.
 */
package com.dalsaro.st.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts every certificate chain, used when no trust store is given.
 */
public class NullX509TrustManager implements X509TrustManager
{
	public void checkClientTrusted(X509Certificate[] chain, String authType)
	{
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
