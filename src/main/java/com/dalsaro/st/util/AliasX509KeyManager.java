package com.dalsaro.st.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * A wrapper class for <CODE>X509KeyManager</CODE> to support the use of a single certificate
 * if a private key file is used.  Because the JSSE is designed to handle mutiple certificates
 * in a JKS file, any method call to the JSSE to return a certificate must also include
 * the alias for which certificate you are working.
 * <p>
 * When only a single certificate is used, there should not be a reason to know the alias
 * of the certificate.  This wrapper class provides alias-free access to this single
 * certificate.
 */
public class AliasX509KeyManager 
extends X509ExtendedKeyManager
{

   X509KeyManager mBaseManager = null;
   String mAlias                = null;
   
   /**
    * Constructs the alias-free key manager by providing the alias.
    * 
    * @param base the <CODE>X509KeyManager</CODE> containing the single certificate.
    * @param alias the alias for the single certificate.
    */
   public AliasX509KeyManager(KeyManager base, String alias)
   {
      // Throws ClassCastException unless base is an X509KeyManager.
      mBaseManager = (X509KeyManager)base;
      mAlias         = alias;
   }

   /**
    * Called when requesting a client certificate for a socket.
    * 
    * @see X509KeyManager#chooseClientAlias(String[], Principal[], Socket)
    */
   public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
   {
      // The socket is not used; the result is the base manager's alias that matches the configured
      // alias, or null.
      return chooseAlias(keyType, issuers, true);
   }
   
   
   /**
    * Called when requesting a server certificate for a socket.
    * 
    * @see X509KeyManager#chooseServerAlias
    */
   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
   {
   	// The single key type is wrapped so client and server share one matching routine.
   	String[] keyTypeArray = new String[1];
   	keyTypeArray[0] = keyType;
   	
   	return chooseAlias(keyTypeArray, issuers, false);
   }

   /**
    * Called to determine the certificate chain using the alias.  The call
    * is passed to the base key manager.
    * 
    * @see X509KeyManager#getCertificateChain
    */
   public X509Certificate[] getCertificateChain(String alias) {
      return mBaseManager.getCertificateChain(alias);
   }
   
   /**
    * Called to make sure that there are valid client certificates available.
    * 
    * @see X509KeyManager#getClientAliases
    */
   public String[] getClientAliases(String keyType, Principal[] issuers) {
      return mBaseManager.getClientAliases(keyType, issuers);
   }
   
   /**
    * Called to get the private key using the alias.  The call
    * is passed to the base key manager.
    * 
    * @see X509KeyManager#getPrivateKey
    */
   public PrivateKey getPrivateKey(String alias) {
      return mBaseManager.getPrivateKey(alias);
   }
   
   /**
    * Called to make sure that there are valid server certificates available.
    * 
    * @see X509KeyManager#getServerAliases
    */
   public String[] getServerAliases(String keyType, Principal[] issuers)
   {
      return mBaseManager.getServerAliases(keyType, issuers);
   }
   
   /**
    * Called when requesting a server certificate for a custom SSL engine.
    * 
    * @see X509KeyManager#chooseServerAlias
    */
   public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
   {
   	// Engine callers get the configured alias directly. Unlike the socket methods, it is not
   	// checked against the base manager's aliases or the key type.
   	if (mAlias != null)
   	{
   		return mAlias;
   	}
   	else
   	{
   		// The X509ExtendedKeyManager default returns null.
   		return super.chooseEngineServerAlias(keyType, issuers, engine);
   	}
   }	
   
   /**
    * Returns the base manager's alias matching the configured alias (ignoring case)
    * for any of the key types, or null if none matches.
    */
   private String chooseAlias(String[] keyType, Principal[] issuers, boolean client)
   {
   	boolean aliasFound = false;
   	String[] validAliases;
   	String alias = null;
   	
   	// Key types are tried in order, and the first one with a matching alias wins.
   	for (int i = 0; i < keyType.length && ! aliasFound; i++)
   	{
   		if (client)
   		{
   			validAliases = mBaseManager.getClientAliases(keyType[i], issuers);
   		}
   		else
   		{
   			validAliases = mBaseManager.getServerAliases(keyType[i], issuers);
   		}
   		
   		// The base manager may return null when it has no alias for a key type.
   		if (validAliases != null)
   		{
   			for (int j = 0; j < validAliases.length && ! aliasFound; j++)
   			{
   				// equalsIgnoreCase(null) is false, so with a null configured alias the socket
   				// methods always return null. The base manager's spelling of the alias is
   				// returned.
   				if (validAliases[j].equalsIgnoreCase(mAlias))
   				{
   					aliasFound = true;
   					alias = validAliases[j];
   				}
   			}
   		}
   	}

   	if (aliasFound)
   	{
   		return alias;
   	}
   	else
   	{
   		return null;
   	}
   }
   
   /**
    * Called when requesting a client certificate for a custom SSL engine.
    * 
    * @see X509KeyManager#chooseClientAlias
    */
   public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
   {
   	if (mAlias != null)
   	{
   		return mAlias;
   	}
   	else
   	{
   		return super.chooseEngineClientAlias(keyType, issuers, engine);
   	}
   }	
   	
}
