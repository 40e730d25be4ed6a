// Stand-in for the host's native Expat parser, which Robolectric lacks: android.util.Xml.parse is
// handed to the pure-Java org.xmlpull SAX2 driver that android-all carries. Applied to every
// Robolectric run through robolectric.properties.
package com.seltelor.dinfo.stubs;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			parse(new InputSource(new StringReader(xml)), handler);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
		parse(new InputSource(in), handler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, handler);
	}

	private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
		XMLReader reader;
		try {
			reader = new org.xmlpull.v1.sax2.Driver();
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			throw new SAXException(e);
		}
		reader.setContentHandler(handler);
		reader.parse(source);
	}
}
