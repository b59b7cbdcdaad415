package com.dalsaro.st.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Allows writing the data with Unix-style delimiters as end-of-line.
 * This class drops CR and writes only LF to the underlying stream,
 * unless CR is wanted, in which case CR is written before every LF.
 */
public class ASCIIOutputStream
extends FilterOutputStream
{
   
   /**
    * True if system requires incoming data to contain CR.
    */
   public final static boolean NATIVE_CR;
   static {
      // The check runs once, when the class loads; it is true only when os.name starts with
      // "Windows".
      String os = System.getProperty("os.name");
      NATIVE_CR = os.startsWith("Windows");
   }
   
   /**
    * True if communications protocol requires CR
    */
   public final static boolean PROTOCOL_CR = true;

   /**
    * True if this stream should output data including CR.
    * Default is the same as NATIVE_CR.
    */
   private boolean mWantCR  = NATIVE_CR;
   
   /**
    * Creates object to stream ASCII data by writing LF as the end-of-line.
    * @param out
    * @param wantCR If true, then include CR
    */
   public ASCIIOutputStream(OutputStream out, boolean wantCR)
   {
      super(out);
      mWantCR = wantCR;
   }
   
   /**
    * Transmits ASCII data with LF delimiters,
    * or removes the CR transmitted to the underlying stream
    * 
    * @param b Unicode value to transmit
    * @throws IOException
    */
   public void write(int b)
   throws IOException
   {
      // Single bytes go through the array path so they get the same CR handling.
      byte[] buf = {(byte) b};
      write(buf);
   }
   
   /**
    * Transmits ASCII data with LF delimiters,
    * or removes the CR transmitted to the underlying stream
    * 
    * @param b Unicode values to transmit
    * @throws IOException
    */
   public void write(byte b[])
   throws IOException
   {
      write(b, 0, b.length);
   }
   
   /**
    * Transmits ASCII data with LF delimiters,
    * or removes the CR transmitted to the underlying stream
    * 
    * @param b Unicode values to transmit
    * @param offset Index into the values to send
    * @param len Number of characters to send
    * @throws IOException
    */
   public void write(byte b[], int offset, int len) 
   throws IOException
   {
      int asciiLength = 0;
      // Worst case is every byte an LF with CR wanted, giving two bytes out per byte in. The
      // scratch array is allocated on every call.
      byte[] asciiBuffer = new byte[len * 2];
      // i walks the caller's array from offset; j counts the bytes handled.
      for (int i = offset, j = 0; j < len ; i++, j++)
      {
         // CR is dropped; it is written again before LF if required
         if (b[i] != 13)
         {
            // if LF and CR is required - add CR first 
            if ((b[i] == 10) && mWantCR)
            {
               asciiBuffer[asciiLength++] = 13;
            }
            // ... then write the current character
            asciiBuffer[asciiLength++] = b[i];
         }
      }
      // All the output of a call reaches the wrapped stream in one write. Every CR is dropped,
      // including a lone CR not followed by LF.
      out.write(asciiBuffer, 0, asciiLength);
   }
}
