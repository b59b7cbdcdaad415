/*
 * Builds a new namespace-aware SAX XMLReader from the JDK's SAXParserFactory on every call, so
 * callers never share a parser.
 */
package com.dalsaro.st.util;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates the XML readers used to parse documents.
 */
public final class STXMLReaderFactory {
	/**
	 * Only static use; no instances.
	 */
	private STXMLReaderFactory(){}

	/**
	 * Return a namespace aware XMLReader of the JDK's SAX parser.
	 */
	public static XMLReader createXMLReader()
		throws SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			return factory.newSAXParser().getXMLReader();
		}
		catch (ParserConfigurationException e) {
			// A parser configuration failure surfaces as SAXException, the one checked type
			// callers handle.
			throw new SAXException(e);
		}
	}
}
