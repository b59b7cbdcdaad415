/*
 * Decrypts Base64 text in OpenSSL's salted Blowfish-CBC layout. decrypt(String, byte[]) skips an
 * 8-byte header and takes the next 8 bytes as salt. It then derives a 16-byte key and an 8-byte IV
 * by chained MD5 over passphrase and salt, and decrypts the rest. The one-argument overload
 * supplies the FILEDRIVEHOME property's bytes as the passphrase. Failures are logged and give
 * null.
 */
package com.dalsaro.st.util;

import com.dalsaro.util.Base64Util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Provide Blowfish decryption of secrets encrypted with OpenSSL's Blowfish
 * encryption (128 bit key =>
 * "openssl blowfish -e -k <passphrase>"), encryption modes:
 *  - (default) cbc ,
 *  with any passphrase.
 *
 */
public final class OpenSSLBlowfishSecret {
    
    // private singleton class since only static methods
    private OpenSSLBlowfishSecret() {
    }
    
    private static final Logger sLogger = Logger.getLogger(OpenSSLBlowfishSecret.class);
    /**
     * Read once at class load; a null here makes the one-argument decrypt throw.
     */
    private static final String FILEDRIVEHOME = System.getProperty( "FILEDRIVEHOME" );
    
    
    public static String decrypt (String pEncrypted, byte[] pPrivateKey)
    {
        final int keySize = 128;
        final int ivSize = 64;
        final String algorithm = "Blowfish/CBC/PKCS5Padding";
        
        // 16 byte prefix, first 8 bytes (8-16) is the salt
        byte[] encryptedByteArray = Base64Util.decode (pEncrypted);
        byte[] salt = new byte[8];
        // Input shorter than 16 bytes gives a negative size here and throws
        // NegativeArraySizeException.
        byte[] encryptedData = new byte[encryptedByteArray.length - 16];
        System.arraycopy (encryptedByteArray, 8, salt, 0, 8);
        System.arraycopy (encryptedByteArray, 16, encryptedData, 0, encryptedByteArray.length - 16);
        
        // create buffer for key+iv
        // 1st round M1 = MD5 (passwd, salt)  (16 bytes = 128 bits)
        // 1st iteration = M1(1), M1 = M1(1)
        // 2nd iteration = M1(2) need for 192 key bit, otherwise not needed
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance ("MD5");
        }
        catch (NoSuchAlgorithmException e1)
        {
            sLogger.error ("MD5 not supported", e1);
            return null;
        }
        // 128/8 + 64/8 = 24 bytes: a 16-byte key followed by an 8-byte IV.
        byte[] keyAndIv = new byte[keySize/8 + ivSize/8];
        
        int currentPosition = 0;
        // Two rounds fill the buffer. The first, MD5(pass, salt), gives bytes 0 to 15. The second,
        // MD5(first digest, pass, salt), gives 16 more, of which only 8 are copied, ending at 24.
        while (currentPosition < keyAndIv.length)
        {
            md.update(pPrivateKey);
            md.update(salt);
            
            byte[] result = md.digest();
            
            int digestLength = Math.min(result.length, keyAndIv.length - currentPosition);
            System.arraycopy(result, 0, keyAndIv, currentPosition, digestLength);
            currentPosition += digestLength;
            
            // digest has already reset md, so the next round starts from the previous digest
            // followed by passphrase and salt.
            if (currentPosition < keyAndIv.length) {
                // this has been the first iteration, we need at least one more
                
                md.reset();
                md.update(result);
            }
        }
        
        // split buffer key+iv
        byte[] key = new byte[keySize / 8];
        byte[] iv = new byte[ivSize / 8];
        System.arraycopy(keyAndIv, 0, key, 0, key.length);
        System.arraycopy(keyAndIv, key.length, iv, 0, iv.length);
        
        SecretKey secretKey = new SecretKeySpec(key, "Blowfish");
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        try
        {
            // decrypt
            Cipher c = Cipher.getInstance(algorithm);
            
            c.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
            
            byte[] res = c.doFinal(encryptedData);
            // Bytes become text in the platform default charset, and all CR and LF characters are
            // removed, not only trailing ones.
            return (new String(res)).replace("\n", "").replace("\r", "");
            
        }
        catch (NoSuchPaddingException e)
        {
            sLogger.error ("Decryption cipher unknown", e);
        }
        catch (GeneralSecurityException gse)
        {
            // A failed padding check after decryption, as from a wrong passphrase, also lands here
            // and ends in null.
            sLogger.error ("JCE failed", gse);
        }
        
        return null;
        
    }
        
    public static String decrypt (String pEncrypted) 
    {
        if (pEncrypted == null)
            return null;
        
        if(FILEDRIVEHOME == null) {
            throw new IllegalArgumentException("FILEDRIVEHOME is not set.");
        }
        
        // getBytes uses the platform default charset to encode the passphrase.
        return decrypt(pEncrypted, FILEDRIVEHOME.getBytes());
        
    }
    
}
