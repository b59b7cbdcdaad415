/*
 * Decrypts a password that is stored Base64-encoded and encrypted with triple DES, using a key
 * derived from a caller-supplied secret. decryptPassword decodes the text, crypt3DES builds the
 * key with derive and runs the cipher, and the plain bytes are read as UTF-8. derive chains MD5
 * digests of the previous digest, the secret and a salt, and digestWithIteration rehashes each
 * round a fixed number of times. Every failure is logged and rethrown as a RuntimeException.
 */
package com.dalsaro.st.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.log4j.Logger;

/**
 * Immutable 
 */
public final class PasswordVaultCrypt
{
  private static final String CHAR_SET = "UTF-8";
  private static final String TRIPLEDES_CIPHER = "DESede/ECB/NoPadding";
  private static final String TRIPLEDES_ALGORITHM = "DESede";
  private static final int KEYLEN = 24;  // 3DES key length in bytes
  private static Logger logger = Logger.getLogger(PasswordVaultCrypt.class);

  /**
   * Only static methods are offered, so the class cannot be instantiated.
   */
  private PasswordVaultCrypt() 
  {
    super();
  }

  public static String decryptPassword(String password, byte[] secret)
  {
    String result = null;
    try
    {
      // The MIME decoder skips line breaks and other characters outside the Base64 alphabet
      // instead of failing on them.
      byte[] decoded = Base64.getMimeDecoder().decode(password);
      byte[] decryptedData = crypt3DES(decoded, secret, false);  // decrypt
      result = new String(decryptedData, CHAR_SET);
    }
    catch (Exception x)
    {
      logger.error(x);
      throw new RuntimeException(x);
    }
    return result;
  }

  private static byte[] crypt3DES(byte[] value, byte[] secret, boolean encrypt)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("MD5");

      // Fixed salt for derive()
      byte[] salt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
      
      Cipher cipher = Cipher.getInstance(TRIPLEDES_CIPHER);
      
      int ivLen = 0;  // ECB mode uses no IV

      // MD5 gives 16 bytes per round, so asking for 24 takes two rounds and returns 32 bytes;
      // DESedeKeySpec reads only the first 24 from offset 0.
      byte[] genKeyData = derive(digest, secret, salt, 4, KEYLEN + ivLen);

      DESedeKeySpec key = new DESedeKeySpec(genKeyData, 0);
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(TRIPLEDES_ALGORITHM);
      SecretKey secretkey = keyFactory.generateSecret(key);
      cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretkey);

      // With NoPadding the input length must be a multiple of 8 bytes, otherwise doFinal throws
      // and the error surfaces as a RuntimeException.
      return cipher.doFinal(value);
    }
    catch (Exception x)
    {
      // decryptPassword logs and wraps again, so a single failure is logged at both levels.
      logger.error(x);
      throw new RuntimeException(x);
    }
  }

  /**
   * Extract the key from the secret provided. 
   * 
   * @param digest Message algorithm used to digest the secret.
   * @param password The secret provided which is digested down to provide the key used for decryption.
   * @param salt   Salt mixed into each digest round
   * @param iterationCount number of times to apply digest
   * @param howMuch  number of bytes to derive
   * 
   * @return The key used for crypting
   */
  public static byte[] derive(MessageDigest digest, byte[] password, byte[] salt, int iterationCount, int howMuch)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();  // BAOS does not need to be flushed or closed 
    byte[] lastDigest = new byte[0];
    // Discards any data left in a MessageDigest that the caller may have reused, so the first
    // round starts clean.
    digest.digest();  // clear digest buffer
    // Keep digesting until we have enough derived bytes
    while (out.size() < howMuch)
    {
      digest.update(lastDigest);  // empty on the first round
      digest.update(password);
      digest.update(salt);

      // Apply the digest algorithm to the accumulated data iterationCount times
      lastDigest = digestWithIteration(digest, iterationCount-1, digest.digest());
      
      try
      {
        out.write(lastDigest); 
      }
      catch (IOException ioe)
      {
        // Should never occur since in memory BAOS is being written to 
        throw new RuntimeException("Unexpected I/O exception writing to ByteArrayOutputStream.", ioe);
      }
    }
    return out.toByteArray();
  }

  private static byte[] digestWithIteration(MessageDigest digest, int count, byte[] toDigest)
  {
    // A count of zero or less returns the input unchanged.
    byte[] hash = toDigest;
    // Apply the digest algorithm to the accumulated data N times 
    for (int i = 0; i < count; i++)
      hash = digest.digest(hash);
    return hash;
  }
  
}
