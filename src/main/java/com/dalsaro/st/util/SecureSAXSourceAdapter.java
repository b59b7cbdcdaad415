/*
 * Builds a SAXSource for an input stream whose reader never fetches external entities: each one
 * resolves to empty content, so parsing proceeds without their text.
 */
package com.dalsaro.st.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class SecureSAXSourceAdapter {
	private SecureSAXSourceAdapter(){}
	
	/**
	 * Return a SAX source of XML pulled in from a given InputStream,
	 * using a reader whose entity resolver resolves every external
	 * entity reference to empty content.
	 */
    public static SAXSource adaptFromInputStream (InputStream in)
    	throws SAXException
    {
        // The entity resolver must be set on this reader before it is wrapped, because the
        // SAXSource parses with this same instance.
        XMLReader reader = STXMLReaderFactory.createXMLReader();
        // ignore external references
        reader.setEntityResolver(new EmptyEntityResolver());
		return new SAXSource(reader, new InputSource(in));
    }
    
    /** 
     * Entity resolver that resolves every entity to an empty stream
     */
    private static class EmptyEntityResolver implements EntityResolver {
    	@Override
    	public InputSource resolveEntity (String publicId, String systemId) {
    		// The stream reports end of input on its first read, so every external entity or DTD
    		// expands to nothing.
    		return new InputSource(new InputStream() {
    	         @Override
    	         public int read() throws IOException {
    	             return -1;
    	         }
    	     });
    	}     
    }
}
