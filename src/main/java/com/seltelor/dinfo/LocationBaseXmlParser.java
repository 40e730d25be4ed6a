/*
 * Gives location parsers a stream for their URL. It wraps a BaseXmlParser whose parse does
 * nothing, so only that parser's stream opening is used.
 */
package com.seltelor.dinfo;

import java.io.InputStream;

/**
 * The base of the location parsers, as BaseXmlParser is for the weather parsers: it holds the feed
 * URL and opens it.
 */
public abstract class LocationBaseXmlParser implements LocationXmlParser {
	private final BaseXmlParser m_Source;

	protected LocationBaseXmlParser(String xmlUrl) {
		m_Source = new BaseXmlParser(xmlUrl) {
			public void parse() {
			}
		};
	}

	protected InputStream getInputStream() {
		return m_Source.getInputStream();
	}
}
