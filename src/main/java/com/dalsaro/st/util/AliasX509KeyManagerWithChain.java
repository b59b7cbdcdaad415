package com.dalsaro.st.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;

/**
 * A wrapper class for <CODE>X509KeyManager</CODE> to support the use of a single certificate
 * if a private key file is used, where the certificate chain must be provided as well.
 */
public class AliasX509KeyManagerWithChain
extends AliasX509KeyManager
{

   protected X509Certificate[] mChain;
   
   /**
    * Constructs the alias-free key manager by providing the alias.
    * 
    * @param base the <CODE>X509KeyManager</CODE> containing the single certificate and chain.
    * @param alias the alias for the single certificate.
    * @param chain the certificate chain associated with the alias.
    */
   public AliasX509KeyManagerWithChain(KeyManager base, String alias, X509Certificate[] chain)
   {
      super(base, alias);
      // The chain array is stored as given.
      mChain = chain;
   }

   /**
    * Returns the certificate chain this class was instantiated with,
    * whatever alias is given.
    * 
    * @see X509KeyManager#getCertificateChain
    */
   public X509Certificate[] getCertificateChain(String alias)
   {
      // The alias argument is ignored; every caller receives this same array instance.
      return mChain;
   }	
}
