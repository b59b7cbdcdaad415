/*
 * A JSSE trust manager that pins exactly one certificate. A peer, client or server, is trusted
 * only if the first certificate of its chain equals the one given to the constructor. Each check
 * rejects a missing chain and compares chain[0] with the stored certificate. On a mismatch it
 * builds a message, adding MD5 fingerprints of both public keys when it can, and throws
 * CertificateException.
 */
package com.dalsaro.st.util;

import com.dalsaro.util.Hexadecimal;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Used by JSSE API. It imposes restrictions on X509Certificate used during SSLHandshake.
 * Basically it allows to accept security connection only from the source
 * which presents exactly the same SSL certificate as currently used by the component.
 */
public class OneCertX509TrustManager implements X509TrustManager
{

/**
 * Constructor of instance which accepts certificate.
 * @param cert The only X509Certificate which is accepted.
 */
public OneCertX509TrustManager (X509Certificate cert)
{
    // Stored as given, with no null check. With null, chain[0].equals returns false, so every
    // check throws.
    mCertificate = cert;
}

/**
 * Returns an array of certificate authority certificates which are trusted 
 * for authenticating peers.
 */
public X509Certificate[] getAcceptedIssuers()
{
    // No issuers are advertised; trust never depends on a CA, only on the equality checks below.
    return new X509Certificate[0];
}



/**
 * Hashes the key's encoded form and prefixes "0x" to the hex digest. It is used only to build
 * error text, and its IllegalArgumentException is swallowed by the callers' catch.
 */
private String makeMD5fingerprint (Key key)
{
    MessageDigest md = null;
    try
    {
        md = MessageDigest.getInstance ("MD5");
    }
    catch (NoSuchAlgorithmException ex)
    {
        throw new IllegalArgumentException ("MD5 is not a supported hash algorithm");
    }

    md.update(key.getEncoded ());
    byte [] keyFingerprint = md.digest ();

    return "0x" + Hexadecimal.toHexString (keyFingerprint);
}

/**
 * Checks client's trust.
 * Compares client's ssl certificate and the certificate specified via this class instance.
 * Throws CertificateException if certificates don't match.
 */
public void checkClientTrusted (X509Certificate[] chain, String authType) throws CertificateException
{
    if ( ( chain == null ) || ( chain.length == 0 ) )
    {
        throw new CertificateException ("The client certificate hasn't been received.");
    }
    // Only the leaf is compared and authType is ignored. Certificate.equals compares encoded
    // forms, so an identical certificate passes whatever follows it in the chain.
    if ( ! chain [0].equals (mCertificate) )
    {
        StringBuffer strbuff = new StringBuffer();
        strbuff.append ("Trust verification failed:");
        strbuff.append ("The client ssl certificate doesn't match to the server ssl certificate.");

        // Any failure while fingerprinting is dropped. The exception is still thrown, just without
        // the fingerprint lines.
        try
        {
            String serverFingerprint = makeMD5fingerprint (mCertificate.getPublicKey ());
            String clientFingerprint = makeMD5fingerprint (chain [0].getPublicKey ());

            strbuff.append (System.getProperty("line.separator"));
            strbuff.append ("Expected a certificate with a key with an MD5 fingerprint: ");
            strbuff.append (serverFingerprint);
            strbuff.append (".");
            strbuff.append (System.getProperty("line.separator"));
            strbuff.append ("Received a certificate with a key with an MD5 fingerprint: ");
            strbuff.append (clientFingerprint);
            strbuff.append (".");
        }
        catch (Exception ex)
        { }

        throw new CertificateException (strbuff.toString());
    }
}

/**
 * Checks server's trust.
 * Compares server's ssl certificate and the certificate specified via this class instance.
 * Throws CertificateException if certificates don't match.
 */
public void checkServerTrusted (X509Certificate[] chain, String authType) throws CertificateException
{
    if ( ( chain == null ) || ( chain.length == 0 ) )
    {
        throw new CertificateException ("The server certificate hasn't been received.");
    }
    // Same check as checkClientTrusted with the roles reversed: the stored certificate is the
    // expected one and chain[0] is the received one.
    if ( ! chain [0].equals (mCertificate) )
    {
        StringBuffer strbuff = new StringBuffer();
        strbuff.append ("Trust verification failed:");
        strbuff.append ("The server ssl certificate doesn't match to the client ssl certificate.");

        try
        {
            String clientFingerprint = makeMD5fingerprint (mCertificate.getPublicKey ());
            String serverFingerprint = makeMD5fingerprint (chain [0].getPublicKey ());

            strbuff.append (System.getProperty("line.separator"));
            strbuff.append ("Expected a certificate with a key with an MD5 fingerprint: ");
            strbuff.append (clientFingerprint);
            strbuff.append (".");
            strbuff.append (System.getProperty("line.separator"));
            strbuff.append ("Recieved a certificate with a key with an MD5 fingerprint: ");
            strbuff.append (serverFingerprint);
            strbuff.append (".");
        }
        catch (Exception ex)
        { }

        throw new CertificateException (strbuff.toString());
    }
}

/**
 * The certificate used to establish SSL connection via SSLSocket.
 */
private X509Certificate mCertificate;

}
