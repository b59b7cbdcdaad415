/*
 * An input stream that rewrites line endings to the platform's. It hands the parent substitution
 * stream one shared list: each CR byte maps to nothing and each LF byte maps to the line.separator
 * bytes. As a result, CRLF and bare LF both become native endings.
 */
package com.dalsaro.st.util;

import com.dalsaro.io.SubstitutionMapEntry;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class NativeLineTerminatedInputStream extends ByteSequenceSubstitutionInputStream {

    private static final ArrayList NATIVE_LINE_ENDING_SUBSTITUTIONS;
    static {
        NATIVE_LINE_ENDING_SUBSTITUTIONS = new ArrayList();
        // Every \r is dropped and every \n is replaced by the platform line separator.
        NATIVE_LINE_ENDING_SUBSTITUTIONS.add( new SubstitutionMapEntry( new byte[]{ 0x0D }, new byte[0] ) );
        try {
            // US-ASCII is required on every Java platform, so this encoding call does not fail.
            NATIVE_LINE_ENDING_SUBSTITUTIONS.add( new SubstitutionMapEntry( new byte[]{ 0x0A }, System.getProperty("line.separator").getBytes("US-ASCII") ) );
        } catch ( UnsupportedEncodingException uex ) {}
    }


    public NativeLineTerminatedInputStream( InputStream inInStream ) {
        super( inInStream, NATIVE_LINE_ENDING_SUBSTITUTIONS );
    }

    public NativeLineTerminatedInputStream( InputStream inInStream, int bufferSize ) {
        super( inInStream, NATIVE_LINE_ENDING_SUBSTITUTIONS, bufferSize );
    }

}
