package com.dalsaro.st.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams data with normalized end-of-line delimiters.
 * A CR followed by LF is reduced to LF, unless CR is wanted, in which
 * case every LF is returned preceded by CR. A CR that is not followed
 * by LF is kept as it is.
 */
public class ASCIIInputStream
extends InputStream
{

   /**
    * The size of the default buffer reading data in the binary and ASCII format.
    *
    * The default is 1024 bytes.
    */
   private static final int DEFAULT_BUFFERSIZE = 1024;

   /**
    * True if system requires incoming data to contain CR.
    */
   public final static boolean NATIVE_CR;
   static {
      // The check runs once, when the class loads; NATIVE_CR is true only when os.name starts with
      // "Windows".
      String os = System.getProperty("os.name");
      NATIVE_CR = os.startsWith("Windows");
   }

   /**
    * True if communications protocol requires CR
    */
   public final static boolean PROTOCOL_CR = true;
   
   /**
    * True if this stream should return data including CR.
    * Default is the same as NATIVE_CR.
    */
   private boolean mWantCR  = false;

   /**
    * When true, each read(byte[], int, int) call returns at most the buffer size given to the
    * constructor.
    */
   private boolean mChunkedOutput = false;

   /**
    * Stores data not yet aggregated into readable ASCII data.
    */
   private byte[] mBinaryBuffer = null;
   
   /**
    * Stores data ready to be parsed as ASCII.
    */
   private byte[] mAsciiBuffer = null;
   
   /**
    * Start of the unread bytes in mAsciiBuffer. It goes back to 0 whenever the buffer is drained,
    * so readMore can append from the front.
    */
   private int mIndexInAsciiBuffer = 0;
   
   /**
    * Cap on the bytes returned per read in chunked mode; it equals the constructor's bufferSize.
    */
   private int mChunkedContentLength = 0;
   
   /**
    * Amount of contained ASCII data in the buffer.
    */
   private int mAsciiContentLength = 0;
   
   /**
    * Amount of contained binary data parsed so far.
    */
   private long mBinaryContentLength = 0;
   
   /**
    * Amount of binary data allowed in this part.
    */
   private long mBinaryContentLengthLimit = -1;

   /**
    * True if the end of the stream was reached.
    */
   private boolean mEOF = false;
   
   protected volatile InputStream in;
   
   /**
    * Set to true if last symbol in the buffer is CR,
    * and false otherwise.
    * Carries a pending CR over to the next read of the source stream.
    */
   private boolean mIsLastSymbolCR = false;
   
   /**
    * Creates wrapper for the data stream.
    */
   public ASCIIInputStream(InputStream in)
   {
      // The default constructor gives a 1024-byte buffer, CR handling as NATIVE_CR, and no
      // chunking.
      this(in, DEFAULT_BUFFERSIZE, NATIVE_CR, false);
   }
   
   /**
    * Creates wrapper for the data stream.
    */
   public ASCIIInputStream(InputStream in, int bufferSize, boolean wantCR, boolean chunked)
   {
      if (bufferSize <= 0)
      {
         throw new IllegalArgumentException("Invalid buffer size " + bufferSize);
      }
      this.in = in;
      mWantCR = wantCR;
      mChunkedOutput = chunked;
      mChunkedContentLength = bufferSize;
      mBinaryBuffer = new byte[bufferSize];
      // Each source byte yields at most two output bytes: a CR plus the byte itself, for an LF
      // when CR is wanted or after a held CR. So 2 * bufferSize always fits one filled binary
      // buffer.
      mAsciiBuffer = new byte[2 * bufferSize];
   }

   /**
    * Reads the next byte of data from this input stream.
    * The value byte is returned as an int in the range 0 to 255. If no byte
    * is available because the end of the stream has been reached, the value -1
    * is returned.
    *
    * <p> This method blocks until input data is available, end of file is
    * detected, or an exception is thrown.
    *
    * @return     the next byte of data, or <code>-1</code> if the end of the
    *             stream is reached.
    * @exception  IOException  if an I/O error occurs.
    * @see        InputStream#read(byte[], int, int)
    */
   public int read()
   throws IOException
   {
      byte[] oneByte = new byte[1];
      int retVal = read(oneByte, 0, oneByte.length);
      if (retVal == -1) {
         return -1;
      }
      return oneByte[0] & 0xFF;
   }
   
   /**
    * Reads up to <code>b.length</code> bytes of data from this input
    * stream into an array of bytes.
    * The number of bytes actually read is returned
    * as an integer. The method <code>read</code>
    * is blocking until some input is available.
    *
    * <p> This method simply performs
    * <code>read(b,&nbsp;0,&nbsp;b.length)</code>.
    *
    * @param      b   the buffer into which the data is read.
    * @return     the total number of bytes read into the buffer, or
    *             <code>-1</code> is there is no more data because the end of
    *             the stream has been reached.
    * @exception  IOException  if an I/O error occurs.
    * @see        InputStream#read(byte[], int, int)
    */
   public int read(byte b[])
   throws IOException
   {
      return read(b, 0, b.length);   
   }

   /**
    * Reads up to <code>len</code> bytes of data from this input stream
    * into an array of bytes.
    * The data is stored in the byte array
    * starting at element <code>off</code>, and the total number
    * of bytes read is returned as an integer.
    * The method blocks until some input is available.
    *
    * @param      b     the buffer into which the data is read.
    * @param      off   the start offset of the data.
    * @param      len   the maximum number of bytes to read.
    * @return     the total number of bytes read, starting at offset <code>off</code>
    *             into the buffer, or <code>-1</code> if there is no more data
    *             because the end of the stream has been reached.
    * @exception  NullPointerException  if <code>buf</code> is <code>null</code>.
    * @exception  IndexOutOfBoundsException  if either
    *             <code>off</code> or <code>len</code> is negative or if
    *             <code>off+len<code> is greater than the length of the array
    *             <code>buf</code>.
    * @exception  IOException   if an I/O error occurs.
    */
   public int read(byte b[], int off, int len)
   throws IOException
   {
      // end of stream check
      if ((mAsciiContentLength == 0) && mEOF)
      {
         return -1;
      }
      int read = 0;
      int toRead = 0;
      if (mChunkedOutput)
      {
         // In chunked mode, a request for 4096 bytes with a 1024-byte buffer returns at most 1024.
         len = Math.min(len, mChunkedContentLength);
      }
      while ((len > 0) && !mEOF) 
      {
         // copy data if possible
         if (mAsciiContentLength > 0)
         {
            // copy according to specified lengths
            toRead = Math.min(len, mAsciiContentLength);
            System.arraycopy(mAsciiBuffer, mIndexInAsciiBuffer, b, off, toRead);
            off += toRead;
            len -= toRead;
            mAsciiContentLength -= toRead;
            // The index is reset to 0 once the buffer is drained. readMore writes at index +
            // content and needs the whole 2 * bufferSize of room.
            mIndexInAsciiBuffer = ( mAsciiContentLength == 0) ? 0 : mIndexInAsciiBuffer + toRead;
            read += toRead;
            
            continue;
         }

         // no data could be copied, read more data
         readMore();
         
         // check for special case - last symbol is CR but there won't be follow-up reads
         if (mEOF && mIsLastSymbolCR)
         {
            // add CR to the buffer 
            mAsciiBuffer[mIndexInAsciiBuffer + mAsciiContentLength] = 13;
            // A CR held over from the last source byte has no follower at end of stream, so it is
            // emitted as a lone CR.
            mAsciiContentLength++;
            mIsLastSymbolCR = false;
            
            // copy data to output buffer
            toRead = Math.min(len, mAsciiContentLength);
            System.arraycopy(mAsciiBuffer, mIndexInAsciiBuffer, b, off, toRead);
            off += toRead;
            len -= toRead;
            mAsciiContentLength -= toRead;
            mIndexInAsciiBuffer = ( mAsciiContentLength == 0) ? 0 : mIndexInAsciiBuffer + toRead;
            read += toRead;
         }
      }
      // nothing read because the end was reached
      return (read == 0 && mEOF) ? -1 : read;
   }

   public int available() 
   throws IOException
   {
      // Only counts normalized bytes already buffered; bytes still in the source are not counted.
      return mAsciiContentLength;
   }
   
   /**
    * Calls underlying Input Stream close().
    */
   public void close()
   throws IOException
   {
      // Only the wrapped stream is closed; the buffers are left as they are.
      in.close();
   }
   
   /**
    * Reads more data from the source stream and fills ASCII buffer.
    */
   private void readMore()
   throws IOException
   {
      // no-op if EOF reached
      if (mEOF) 
      {
         return;
      }
      // With a limit set, reaching it reports end of stream without touching the source. A limit
      // of -1 never matches, because the count never goes below 0.
      if (mBinaryContentLengthLimit == mBinaryContentLength)
      {
         mEOF = true;
         return;
      }
      
      // calculate the amount of data to read
      int readLimit = 0;
      if (mBinaryContentLengthLimit == -1)
      {
         readLimit = mBinaryBuffer.length;
      }
      else
      {
         // The cast cannot overflow, because the result is never more than the buffer length.
         // Example: limit 5000, 4500 read so far, 1024-byte buffer gives 500.
         readLimit = (int)Math.min(mBinaryBuffer.length, mBinaryContentLengthLimit - mBinaryContentLength);
      }
      
      // read data from the stream
      int nRead = in.read(mBinaryBuffer, 0, readLimit);
      
      // fill ascii buffer with additional data
      if (nRead < 0) 
      {
         // A read of 0 bytes appends nothing; the read loop then calls readMore again.
         mEOF = true;
      }
      else
      {
         mBinaryContentLength += nRead;
         for (int i = 0; i < nRead; i++) 
         {
            // check for CR
            if (mBinaryBuffer[i] == 13)
            {
               // A CR held over from the previous source read is followed by this CR, so it is
               // emitted, as within one read.
               if (mIsLastSymbolCR)
               {
                  mAsciiBuffer[mIndexInAsciiBuffer + mAsciiContentLength] = 13;
                  mAsciiContentLength++;
               }
               // go further if next symbol also CR (duplicate CR)
               while ( ((i + 1) < nRead && mBinaryBuffer[i + 1] == 13))
               {
                  // In a run of CRs, all but the last are emitted at once, and the last is held
                  // pending. Example: CR CR CR LF becomes CR CR LF, or CR CR CR LF when CR is
                  // wanted.
                  mAsciiBuffer[mIndexInAsciiBuffer + mAsciiContentLength] = 13;
                  mAsciiContentLength++;
                  i++;
               }
               
               // The held CR is decided by the next byte, which may come in the next source read.
               // LF drops it, unless CR is wanted; any other byte emits it first.
               mIsLastSymbolCR = true;
            }
            else if (mBinaryBuffer[i] == 10 && mWantCR || (mBinaryBuffer[i] != 10 && mIsLastSymbolCR))
            // insert CR before LF if it is required by specified format
            {
               // This branch runs for LF when CR is wanted, or for a non-LF byte after a held CR,
               // since && binds tighter than ||. A held CR followed by LF without wanting CR falls
               // to the else branch, so only LF is written.
               mAsciiBuffer[mIndexInAsciiBuffer + mAsciiContentLength] = 13;
               mAsciiContentLength++;
               mAsciiBuffer[mIndexInAsciiBuffer + mAsciiContentLength] = mBinaryBuffer[i];
               mAsciiContentLength++;
               mIsLastSymbolCR = false;
            }
            else
            {
               mAsciiBuffer[mIndexInAsciiBuffer + mAsciiContentLength] = mBinaryBuffer[i];
               mAsciiContentLength++;
               mIsLastSymbolCR = false;         
            }
         }

      }
   }

   /**
    * Returns total amount of data read from the underlying stream, which does not have to be available to read.
    * The count is reset by resetLengthOfContainedStream.
    * @return number of bytes read from the underlying stream
    */
   public long getBinaryContentLength()
   {
      return mBinaryContentLength;
   }
   
   /**
    * Resets the counter so that a new number of characters can be returned.  
    * 
    * @param containedDataLength The amount of data to be taken from this 
    *   stream and not the underlying stream.
    */
   public void resetLengthOfContainedStream(long containedDataLength)
   {
      // Starts a new part of containedDataLength bytes, or unlimited for -1. Buffered normalized
      // data is discarded; a pending CR flag is left as it is.
      mBinaryContentLengthLimit = containedDataLength;
      mEOF = false;
      mBinaryContentLength = 0;
      mIndexInAsciiBuffer = 0;
      mAsciiContentLength = 0;
   }
   
}
