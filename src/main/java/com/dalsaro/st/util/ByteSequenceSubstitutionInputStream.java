/*
 * Wraps a byte stream and, while reading, replaces each occurrence of a key byte sequence from a
 * list of SubstitutionMapEntry pairs with its value sequence. read fills an input buffer from the
 * source, then substitute scans it, copying either a matched value or a single unmatched byte into
 * the caller's array and shifting the unconsumed bytes to the front. Until the source ends, up to
 * the longest key's length of trailing bytes stay in the buffer, so a key split between two source
 * reads can still match. A value that does not fit in the caller's array is split, and its tail is
 * kept in an output buffer that the next read drains first.
 */
package com.dalsaro.st.util;

import com.dalsaro.io.SubstitutionMapEntry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Substitutes a sequence of bytes with another sequence of bytes.
 */
public class ByteSequenceSubstitutionInputStream
extends FilterInputStream {

   private static final int DEFAULT_BUFFER_SIZE = 4096;
   /**
    * Raw source bytes not yet substituted; valid data always starts at index 0 and runs for
    * mInputBufferContentLength bytes, because substitute shifts the unconsumed tail to the front.
    */
   private byte[] mInputBuffer = null;
   private int mInputBufferContentLength = 0;
   /**
    * Holds extra data before it can be returned in read().
    */
   private byte[] mOutputBuffer = null;
   /**
    * Keeps count of the bytes available in the output buffer.
    */
   private int mOutputBufferContentLength = 0;
   /**
    * Set once the source returns -1; from then on substitute scans the whole buffer instead of
    * holding back a tail.
    */
   private boolean mEOF = false;
   /**
    * Entries are tried in list order and the first key that matches wins, so when one key is a
    * prefix of another, whichever comes first decides.
    */
   private ArrayList mSubstitutionMap;
   /**
    * Length of the longest key, which is also the number of trailing bytes held back until more
    * source data arrives.
    */
   private int mMaxSubstitutionSequenceLength;
   
   public ByteSequenceSubstitutionInputStream(InputStream inInStream,
      ArrayList substitutionMap) {
      this(inInStream, substitutionMap, DEFAULT_BUFFER_SIZE);
   }
   
   public ByteSequenceSubstitutionInputStream(InputStream inInStream,
      ArrayList substitutionMap, int bufferSize) {
      super(inInStream);
      mInputBuffer = new byte[bufferSize];
      mSubstitutionMap = substitutionMap;
      // Must run after mSubstitutionMap is set, since both size helpers iterate it.
      mMaxSubstitutionSequenceLength = getMaxEscapeCharacterByteLength();
      // Sized to the longest value. It holds the tail of a value that did not fit the caller's
      // array.
      mOutputBuffer = new byte[getMaxSubstituteCharacterByteLength()];
   }
   
   public synchronized int read()
   throws IOException {
       byte[] oneByte = new byte[1];
       int i = read(oneByte, 0, 1);
       // Masking with 0xFF turns a byte such as -1 into 255, so only end of stream yields -1.
       return (i == -1) ? -1 : oneByte[0] & 0xFF;
   }
   
   public synchronized int read(byte[] outData)
   throws IOException {
      return read(outData, 0, outData.length);
   }
   
   public synchronized int read(byte outData[], int inOffset, int inLength)
   throws IOException {
      int read = 0;
      while (inLength > 0)
      {
          // check to see if we have any unprocessed data from last sub from the last read() 
          // call that we should return because out buffer was smaller than the substitute
          // byte sequence
          if (mOutputBufferContentLength > 0)
          {
             int maxCopy = Math.min(mOutputBufferContentLength, inLength);
             System.arraycopy(mOutputBuffer, 0, outData, inOffset, maxCopy);
             mOutputBufferContentLength -= maxCopy;
             // If the caller's array was too small even for the leftover, the rest moves to index
             // 0 and this call ends at once.
             if (mOutputBufferContentLength > 0)
             {
               // compact the buffer
               System.arraycopy(mOutputBuffer, maxCopy, mOutputBuffer, 0, 
                  mOutputBufferContentLength);
               return maxCopy;
             }
             // else shift offset for next fill of the output buffer
             inOffset += maxCopy;
             inLength -= maxCopy;
             read += maxCopy;
             continue;
          }
    
          // Appends after any bytes still held back from the last scan; if the buffer is already
          // full, the requested length is zero.
          int readLength = super.read(mInputBuffer, mInputBufferContentLength,
             mInputBuffer.length - mInputBufferContentLength);
          if (readLength == -1)
          {
             mEOF = true;
             // After end of stream the loop keeps running until substitute has emptied the buffer;
             // only then does it report the bytes read, or -1 if there were none.
             if (mInputBufferContentLength == 0)
             {
                // nothing left to substitute
                return read > 0 ? read : -1;
             }
          }
          else
          {
             mInputBufferContentLength += readLength;
          }
          
          // May return fewer bytes than inLength, or none while every byte is still held back, in
          // which case the loop goes round and reads more source data.
          int outputLength = substitute(outData, inOffset, inLength);
          read += outputLength;
          inOffset += outputLength;
          inLength -= outputLength;
      }
      return read;
   }
   
   /**
    * @return number of bytes written to outData.
    */
   private synchronized int substitute(byte[] outData, int outputOffset, int maxOutputLength)
   {
      int bufferIndex = 0;
      int effectiveOutputLength = 0;
      boolean foundMatch = false;
      byte[] key = null, value = null;
      SubstitutionMapEntry entry = null;
      Iterator substitutionIterator = null;
      
      // Example: with a longest key of 3 and 10 buffered bytes before end of stream, scanning
      // stops before index 7, leaving bytes 7 to 9 so a key that starts among them and continues
      // into the next source read can still match.
      int maxSafeReadFromBuffer = mEOF ? mInputBufferContentLength
         : mInputBufferContentLength - mMaxSubstitutionSequenceLength;
      while (effectiveOutputLength < maxOutputLength && bufferIndex < maxSafeReadFromBuffer)
      {
         foundMatch = false;
         substitutionIterator = mSubstitutionMap.iterator();
         while (substitutionIterator.hasNext())
         {
            entry = (SubstitutionMapEntry)substitutionIterator.next();
            key = (byte[])entry.getKey();
            value = (byte[])entry.getValue();
            // The remaining length bounds the compare, so a key running past the buffered data
            // counts as no match.
            if (isStartedWith(mInputBuffer, bufferIndex, 
                  mInputBufferContentLength - bufferIndex, key))
            {
               foundMatch = true;
               break;
            }
         }
         
         if (foundMatch)
         {
            // Example: 2 bytes of room and a 5-byte value put 2 bytes in outData and 3 into
            // mOutputBuffer; the key is still consumed whole, and output is then full, so scanning
            // stops.
            if (effectiveOutputLength + value.length > maxOutputLength)
            {
               int partialOutput = maxOutputLength - effectiveOutputLength;
               System.arraycopy(value, 0, outData, outputOffset, partialOutput);
               mOutputBufferContentLength = value.length - partialOutput;
               System.arraycopy(value, value.length - mOutputBufferContentLength,
                  mOutputBuffer, 0, mOutputBufferContentLength);
               outputOffset += partialOutput;
               bufferIndex += key.length;
               effectiveOutputLength += partialOutput;
               break;
            }
            
            System.arraycopy(value, 0, outData, outputOffset, value.length);
            outputOffset += value.length;
            bufferIndex += key.length;
            effectiveOutputLength += value.length;
         }
         else
         {
            // No key matches here, so one byte passes through unchanged.
            outData[outputOffset] = mInputBuffer[bufferIndex];
            outputOffset += 1;
            bufferIndex += 1;
            effectiveOutputLength += 1;
         }
      }
      // Drops the consumed bytes so the buffer again starts at index 0; bufferIndex cannot pass
      // the content length because a key only matches when all of it is buffered.
      if (bufferIndex <= mInputBufferContentLength) {
         mInputBufferContentLength -= bufferIndex;
         System.arraycopy(mInputBuffer, bufferIndex, mInputBuffer, 0, 
            mInputBufferContentLength);
      }
      return effectiveOutputLength;
   }
   
   /**
    * Returns 0 for an empty map, in which case nothing is held back and every byte is copied as
    * is.
    */
   private int getMaxEscapeCharacterByteLength()
   {
      Iterator iter = mSubstitutionMap.iterator();
      int maxLength = 0;
      
      while (iter.hasNext())
      {
         SubstitutionMapEntry entry = (SubstitutionMapEntry)iter.next();
         byte[] key = (byte[])entry.getKey();
         if (maxLength <key.length)
         {
            maxLength = key.length;
         }
      }
      
      return maxLength;
   }
   
   /**
    * Sizes mOutputBuffer: a split value always puts at least one byte into outData, so it leaves
    * at most its length minus one behind and the longest value always fits.
    */
   private int getMaxSubstituteCharacterByteLength()
   {
      Iterator iter = mSubstitutionMap.iterator();
      int maxLength = 0;
      while (iter.hasNext())
      {
         SubstitutionMapEntry entry = (SubstitutionMapEntry)iter.next();
         byte[] value = (byte[])entry.getValue();
         if (maxLength < value.length)
         {
            maxLength = value.length;
         }
      }
      
      return maxLength;
   }
   
   /**
    * @return true if the bytes at the given offset start with the key
    */
   private boolean isStartedWith(byte[] b, int offset, int len, byte[] key)
   {
      int count = 0;
      
      while (count < key.length && count < len)
      {
         if (b[offset + count] != key[count])
         {
            return false;
         }
         count++;
      }
      
      // False when fewer than key.length bytes were compared, meaning the data ran out before the
      // key did.
      return count == key.length;
   }
}
