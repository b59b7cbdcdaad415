package com.dalsaro.st.util;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * An instance of this class pools Cipher objects based on transformation,
 * so that returned ciphers can be reused instead of being created again.
 * A pool of cipher objects is maintained for each transformation.
 */
public class CipherCache
{
  /**
   * Keyed by the exact transformation string, so a cipher must be returned under the same string
   * it was obtained with.
   */
  private Map<String, BlockingQueue<Cipher>> mCiphers = new ConcurrentHashMap<String, BlockingQueue<Cipher>>();

  public Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    BlockingQueue<Cipher> queue = mCiphers.get(transformation);
    // poll does not block. With no pooled cipher a new one is created, and the caller must init it
    // in either case.
    Cipher cipher = queue == null ? null : queue.poll();
    if (cipher == null)
    {
      cipher = Cipher.getInstance(transformation);
    }
    return cipher;
  }

  public void returnCipher(Cipher cipher, String transformation)
  {
    BlockingQueue<Cipher> queue = mCiphers.get(transformation);
    if (queue == null)
    {
      // Each transformation pools at most 30 ciphers; offer silently drops any beyond that.
      queue = new ArrayBlockingQueue<Cipher>(30);
      mCiphers.put(transformation, queue);
    }
    queue.offer(cipher);
  }
}
