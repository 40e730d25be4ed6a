/*
 * Keeps one parsed URL for an XML parser and opens a stream on it when asked. Malformed-URL and
 * I/O errors are rethrown as unchecked RuntimeExceptions.
 */
package com.seltelor.dinfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseXmlParser implements XmlParser {
    private final URL xmlUrl;
    
    /**
     * The address is parsed here, so a malformed string fails when the object is built rather than
     * at the first read.
     */
    protected BaseXmlParser(String xmlUrl) {
        try {
            this.xmlUrl = new URL(xmlUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
    
    /*
     * Getting inputStream
     */
    protected InputStream getInputStream() {
        try {
            // Each call opens a new connection. Closing the returned stream is left to the caller.
            return xmlUrl.openConnection().getInputStream();
        } catch (IOException e) {
          throw new RuntimeException(e);
            
        }
    }
   
}
