/*
 * Holds a list of location entries. addEntry appends a copy of the given entry that leaves
 * cityname at its default empty string, and removeAll empties the list.
 */
package com.seltelor.dinfo;

import java.util.ArrayList;

public class SearchLocationData {
    public ArrayList<SearchLocationEntry> searchLocationData = new ArrayList<SearchLocationEntry>();

    public void addEntry(SearchLocationEntry entry) {
        SearchLocationEntry cEntry = new SearchLocationEntry();
        cEntry.latitude = entry.latitude;
        cEntry.longitude = entry.longitude;
        cEntry.countryname = entry.countryname;
        cEntry.statename = entry.statename;
        cEntry.zipcode = entry.zipcode;
        // TODO: add other elements to search list entry
        searchLocationData.add(cEntry);
    }

    public void removeAll() {
        searchLocationData.clear();
    }

}
