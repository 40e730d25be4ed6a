/*
 * A location record of six strings that can pass between components as a Parcelable, as
 * SearchLocation does with its "cities" list. The Parcel constructor reads the fields in the same
 * order that writeToParcel writes them, and CREATOR lets the platform rebuild entries and arrays
 * from a parcel.
 */
package com.seltelor.dinfo;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchLocationEntry implements Parcelable {

    /**
     * Fields start as empty strings, but the six-argument constructor and the setters accept null,
     * and Parcel writeString and readString carry null through.
     */
    public String cityname = "";
    public String statename = "";
    public String countryname = "";
    public String zipcode = "";
    public String longitude = "";
    public String latitude = "";

    SearchLocationEntry() {
    }

    SearchLocationEntry(String cityname,
                        String statename,
                        String countryname,
                        String zipcode,
                        String longitude,
                        String latitude) {

        this.cityname = cityname;
        this.statename = statename;
        this.countryname = countryname;
        this.zipcode = zipcode;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Read order must stay city, state, country, zip code, longitude, latitude to match
     * writeToParcel; any mismatch silently swaps values between fields.
     */
    private SearchLocationEntry(Parcel in) {
        cityname = in.readString();
        statename = in.readString();
        countryname = in.readString();
        zipcode = in.readString();
        longitude = in.readString();
        latitude = in.readString();
    }

    public static final Creator<SearchLocationEntry> CREATOR
            = new Creator<SearchLocationEntry>() {
        public SearchLocationEntry createFromParcel(Parcel in) {
            return new SearchLocationEntry(in);
        }

        public SearchLocationEntry[] newArray(int size) {
            return new SearchLocationEntry[size];
        }
    };

    /**
     * Zero because the entry holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cityname);
        out.writeString(statename);
        out.writeString(countryname);
        out.writeString(zipcode);
        out.writeString(longitude);
        out.writeString(latitude);
    }

    public void setCityName(String cityname) {
        this.cityname = cityname;
    }

    public void setStateName(String statename) {
        this.statename = statename;
    }

    public void setCountryName(String countryname) {
        this.countryname = countryname;
    }

    public void setZipCode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        // Multi-line text with CRLF separators and one Name=value pair per field.
        return "CityName=" + this.cityname + "\r\nStateName=" + this.statename + "\r\nCountryName=" + this.countryname + "\r\nZipCode=" + this.zipcode + "\r\nLongitue=" + this.longitude + "\r\nLatitude=" + this.latitude + "\r\n";

    }

}
