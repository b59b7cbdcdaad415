/*
 * Holds a fixed, ordered list of cipher suite names and hands out copies of it, with an AIX form
 * in which the TLS prefix becomes SSL for all but the final renegotiation suite. The AIX list is
 * built once when the class loads; getFipsSslCipherSuites picks a list from the os.name system
 * property on each call and can return it reversed.
 */
package com.dalsaro.st.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Utility methods related to cipher suites.
 */
public final class CiphersUtils
{
  /**
   * Not instantiable; all members are static.
   */
  private CiphersUtils()
  {

  }
  
  /**
   * List of Ciphers
   */
  private static final String[] FIPS_SSL_CIPHER_SUITES =
  {
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
    "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
    "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
    "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
    "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
    "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
    "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
    "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
    "TLS_RSA_WITH_AES_256_CBC_SHA",    
    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
    "TLS_RSA_WITH_AES_128_CBC_SHA",
    "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
    "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
    "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
    "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"    
  };
  
  /**
   * Static fields initialize in textual order, so this must stay below FIPS_SSL_CIPHER_SUITES or
   * the array passed in would still be null.
   */
  private static final String[] FIPS_SSL_AIX_CIPHER_SUITES = initAixCiphers(FIPS_SSL_CIPHER_SUITES);
  
  /**
   * Expects a non-empty array whose last element is the renegotiation suite, since that slot is
   * overwritten rather than converted. Example: TLS_RSA_WITH_AES_128_CBC_SHA becomes
   * SSL_RSA_WITH_AES_128_CBC_SHA; replace changes every TLS in a name, which in this list appears
   * only as the prefix.
   */
  private static String[] initAixCiphers(String[] ciphers)
  {
    String[] result = new String[ciphers.length];
    
    // replace all 'TLS' prefixes with 'SSL' except for Secure Renegotiation
    // CipherSuite TLS_EMPTY_RENEGOTIATION_INFO_SCSV (last)
    
    for (int i = 0; i < result.length - 1; ++i)
    {
      result[i] = ciphers[i].replace("TLS", "SSL");
    }
        
    result[ciphers.length - 1] = 
      "TLS_EMPTY_RENEGOTIATION_INFO_SCSV";
        
    return result;
  }
  
  public static String[] getFipsSslCipherSuites()
  {
    return getFipsSslCipherSuites(false);
  }
  
  /**
   * FIPS 140 approved cipher suites for strong SSL/TLS connections.
   *
   * @param increasingSecurity if true, the suites are returned in reverse order
   * @return FIPS 140 approved cipher suites.
   */
  public static String[] getFipsSslCipherSuites(boolean increasingSecurity)
  {
    String[] result;
    
    // Any os.name containing AIX gets the SSL-prefixed names.
    if (System.getProperty("os.name").indexOf("AIX") != -1)
    {
      // Cloning keeps callers from altering the shared static arrays.
      result = FIPS_SSL_AIX_CIPHER_SUITES.clone();      
    }
    else
    {
      result = FIPS_SSL_CIPHER_SUITES.clone();
    }
  
    if (increasingSecurity)
    {
      // Arrays.asList is backed by the clone, so reversing it reverses result in place; toArray
      // then copies into a fresh array, and TLS_EMPTY_RENEGOTIATION_INFO_SCSV moves from last to
      // first.
      List<String> suites = Arrays.asList(result);
  
      Collections.reverse(suites);
      result = suites.toArray(new String[0]);
    }
  
    return result;
  }


  
}
