/*
 * Parses a location list XML document into a SearchLocationData using android.sax element
 * listeners. parse builds a tree for location elements under locations under the namespaced
 * weather root. It reads each location's attributes into one shared SearchLocationEntry when the
 * element opens, and appends a copy of that entry when the element closes. The stream comes from
 * the inherited getInputStream and is parsed as UTF-8; any failure is logged and rethrown
 * unchecked.
 */
package com.seltelor.dinfo;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class SaxLocationParser extends LocationBaseXmlParser {

    /**
     * Result holder filled by parse. addEntry stores a field-by-field copy rather than the passed
     * object, which matters because parse reuses one entry for every element.
     */
    public static class SearchLocationData {
        public ArrayList<SearchLocationEntry> searchLocationData = new ArrayList<SearchLocationEntry>();

        public void addEntry(SearchLocationEntry entry) {
            SearchLocationEntry cEntry = new SearchLocationEntry();
            cEntry.cityname = entry.cityname;
            cEntry.statename = entry.statename;
            cEntry.countryname = entry.countryname;
            cEntry.zipcode = entry.zipcode;
            cEntry.latitude = entry.latitude;
            cEntry.longitude = entry.longitude;
            this.searchLocationData.add(cEntry);
        }
    }

    // names of the XML tags
    static final class XmlTags {
        public static final String XMLNS_AWS = "http://www.aws.com/aws";
        public static final String ROOT = "weather";
        public static final String LOCATION = "location";
        public static final String LOCATIONS = "locations";
        public static final String CITY_NAME = "cityname";
        public static final String STATE_NAME = "statename";
        public static final String COUNTRY_NAME = "countryname";
        public static final String ZIP_CODE = "zipcode";
        public static final String CITY_CODE = "citycode";
        public static final String CITY_TYPE = "citytype";
    }

    public SaxLocationParser(String xmlUrl) {
        super(xmlUrl);
    }


    @Override
    public SearchLocationData parse() {
        final SearchLocationData sLD = new SearchLocationData();
        // Both listeners share this one mutable entry. The start listener overwrites all its
        // fields for each location, and the end listener snapshots it through addEntry, so the
        // start-then-end order of the listeners is what keeps each stored entry correct.
        final SearchLocationEntry entry = new SearchLocationEntry();
        RootElement root = new RootElement(XmlTags.XMLNS_AWS, XmlTags.ROOT);
        // Only location elements nested as weather/locations/location in this namespace trigger
        // the listeners; location elements anywhere else are ignored.
        Element location = root.getChild(XmlTags.XMLNS_AWS, XmlTags.LOCATIONS).getChild(XmlTags.XMLNS_AWS, XmlTags.LOCATION);

        // 	this listener is needed to collect data about
        //	every location element in the XML list.
        location.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                sLD.addEntry(entry);
            }
        });

        // this listener is needed to get data from the current element
        // attributes.
        location.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // An attribute missing from the element makes getValue return null, and that null
                // replaces the previous location's value in the shared entry.
                entry.setCityName(attributes.getValue(XmlTags.CITY_NAME));
                entry.setStateName(attributes.getValue(XmlTags.STATE_NAME));
                entry.setCountryName(attributes.getValue(XmlTags.COUNTRY_NAME));
                entry.setZipCode(attributes.getValue(XmlTags.ZIP_CODE));
                entry.setLongitude(attributes.getValue(XmlTags.CITY_CODE));
                entry.setLatitude(attributes.getValue(XmlTags.CITY_TYPE));
            }
        });

        try {
            InputStream is = getInputStream();
            ContentHandler ch = root.getContentHandler();
            try {
                Xml.parse(is, Xml.Encoding.UTF_8, ch);
            } finally {
                // Closed in finally so the stream is released whether parsing succeeds or throws.
                is.close();
            }
            return sLD;
        } catch (Exception e) {
            Log.d("XML Parser", e.toString());
            // Callers get an unchecked exception instead of a partly filled result.
            throw new RuntimeException(e);
        }

    }

}
