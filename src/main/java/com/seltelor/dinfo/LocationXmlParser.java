/*
 * Declares one parse method that returns SaxLocationParser.SearchLocationData.
 */
package com.seltelor.dinfo;

public interface LocationXmlParser
{
    public SaxLocationParser.SearchLocationData parse();
}
