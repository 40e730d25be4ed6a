/*
 * Contract for XML parsers: one parse call, no arguments, no result.
 */
package com.seltelor.dinfo;

public interface XmlParser {
	public void parse();
}
