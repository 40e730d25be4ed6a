/*
 * Finds the device's position through the Android location providers and turns coordinates or
 * search text into addresses. It uses the platform Geocoder first and the Google geocoding JSON
 * web service as a fallback. resolve converts addresses into SearchLocationEntry rows, with
 * fixEmptyCityName filling in a missing city. Calling updateLocation stores the fix and starts run
 * on a background thread, which reverse-geocodes the fix and writes the first resolved entry into
 * Preferences. m_ThreadIsRunning and m_LastLocation are shared between the caller's thread and
 * that worker, and most other methods are static helpers.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfoWeatherOnline implements Runnable
{
    public static final int LOCATION_FOUND = 0;
    public static final int LOCATION_NOTFOUND = 1;
    public static final int LOCATION_NOTAVAILABLE = 2;
    public static final int LOCATION_MULTIPLERESULTS = 3;

    static final String SEARCH_URL = "http://YOUR_ACODE.api.wxbug.net/getLocationsXML.aspx?ACode=YOUR_ACODE&SearchString=%s";

    /**
     * Set by updateLocation just before a worker starts and cleared when run ends, so a new worker
     * is started only while none is marked as running.
     */
    boolean     m_ThreadIsRunning = false;
    Context     m_Context = null;
    /**
     * Latest fix passed to updateLocation and read by getLocationData on the worker thread; a fix
     * that arrives while a worker is busy only replaces this value and starts no second worker.
     */
    Location    m_LastLocation = null;

    /**
     * Detail levels for compileSearchString; each value selects which Address fields make up the
     * search text.
     */
    public static class LocationSearchCombinations
    {
        public static final int LOCALITY = 0;
        public static final int SUBADMIN = 1;
        public static final int SUBLOCALITY = 2;
        public static final int ADMIN = 3;
        public static final int COUNTRY = 4;
        public static final int COUNTRY_CODE = 5;
    }

    public LocationInfoWeatherOnline( Context context )
    {
        m_Context = context;
    }

    /**
     * Maps each Address to one SearchLocationEntry in the same order, so a null or empty input
     * gives an empty list; the context argument is not read.
     */
    public static ArrayList<SearchLocationEntry> resolve( List<Address> googleList, Context context )
    {
        ArrayList<SearchLocationEntry> ret = new ArrayList<SearchLocationEntry>();
        if( googleList != null && googleList.size() > 0 )
        {
            for( int x=0; x<googleList.size(); x++ )
            {
                String addressLine1 = "";
                try{
                    // Index 1 is the second address line; an IllegalArgumentException here counts
                    // as no line, and a null result is passed on as is, which fixEmptyCityName
                    // accepts.
                    addressLine1 = googleList.get( x ).getAddressLine( 1 );
                }catch( IllegalArgumentException iae ){
                    addressLine1 = "";
                }
                String adminArea = "";
                if( googleList.get( x ).getAdminArea() == null )
                    adminArea = "";
                else
                    adminArea = googleList.get( x ).getAdminArea();
                String city = fixEmptyCityName( googleList.get( x ).getLocality(),
                                                addressLine1, googleList.get( x ).getSubAdminArea(),
                                                adminArea,
                                                googleList.get( x ).getCountryName() );
                // When the admin area equals the chosen city, the state slot takes the country
                // name instead: with no locality, subadmin or second line, admin "Vienna" and
                // country "Austria" give city "Vienna" and state "Austria". %f writes six decimals
                // in the default locale, and run compares these strings with the stored ones.
                ret.add( new SearchLocationEntry(
                        city,
                        adminArea.equals( city ) ? googleList.get( x ).getCountryName() : adminArea,
                        googleList.get( x ).getCountryName(),
                        googleList.get( x ).getPostalCode(),
                        String.format( "%f", googleList.get( x ).getLongitude() ),
                        String.format( "%f", googleList.get( x ).getLatitude() )) );
            }
            return ret;
        }
        return ret;
    }

    /**
     * Geocodes each weather entry by "city country" and returns a one-element list holding a copy
     * of the entry nearest to googleAddress, or of the first entry when findClosest gives -1;
     * weatherList must not be empty, because that fallback reads index 0.
     */
    public static ArrayList<SearchLocationEntry> narrowTheChoice( Address googleAddress, ArrayList<SearchLocationEntry> weatherList, Context context )
    {
        ArrayList<SearchLocationEntry> ret = new ArrayList<SearchLocationEntry>();

        double gLongitude = googleAddress.getLongitude();
        double gLatitude = googleAddress.getLatitude();

        // Row x holds latitude then longitude for weatherList entry x; rows whose lookup throws or
        // finds nothing keep 0,0 and still take part in the comparison.
        double[][] wLoc = new double[weatherList.size()][2];
        for( int x=0; x<weatherList.size(); x++ )
        {
            Log.d( "GEOLOCATION", weatherList.get( x ).toString() );

            Geocoder gcd = new Geocoder( context, Locale.getDefault() );
            List<Address> l;
            try
            {
                l = gcd.getFromLocationName( weatherList.get( x ).cityname+" "+
                                             weatherList.get( x ).countryname, 1 );
                if( !l.isEmpty() )
                {
                    wLoc[x][0] = l.get( 0 ).getLatitude();
                    wLoc[x][1] = l.get( 0 ).getLongitude();
                }
            }
            catch (IOException e)
            {
                Log.d( "Weather.loc_name: ", weatherList.get( x ).cityname );
            }
        }

        // findClosest takes longitude before latitude, while the wLoc rows store latitude first.
        int i = findClosest( gLongitude, gLatitude, wLoc );
        if( i > -1 )
        {
            ret.add( new SearchLocationEntry( weatherList.get( i ).cityname,
                                              weatherList.get( i ).statename,
                                              weatherList.get( i ).countryname,
                                              weatherList.get( i ).zipcode,
                                              weatherList.get( i ).longitude,
                                              weatherList.get( i ).latitude ) );
        }
        else
        {
            ret.add( new SearchLocationEntry( weatherList.get( 0 ).cityname,
                                              weatherList.get( 0 ).statename,
                                              weatherList.get( 0 ).countryname,
                                              weatherList.get( 0 ).zipcode,
                                              weatherList.get( 0 ).longitude,
                                              weatherList.get( 0 ).latitude ) );
        }

        return ret;
    }

    // Index of the entry with the smallest sum of latitude and longitude differences, or -1
    private static int findClosest( double gLongitude, double gLatitude, double[][] wLoc )
    {
        int ret = -1;
        // The starting value 1000 is above the largest possible sum for valid coordinates (180
        // plus 360), so any non-empty array yields an index, and a tie keeps the earlier one.
        // Example: for a target at latitude 48.2, longitude 16.4, the rows (48.1, 16.3) and (47.0,
        // 15.4) sum to 0.2 and 2.2, so index 0 wins.
        double minFract = 1000f;
        double lFraction, rFraction;
        for( int x=0; x<wLoc.length; x++ )
        {
            lFraction = Math.abs( wLoc[x][0]-gLatitude );
            rFraction = Math.abs( wLoc[x][1]-gLongitude );
            if( minFract > lFraction+rFraction )
            {
                minFract = lFraction+rFraction;
                ret = x;
            }
        }
        return ret;
    }

    /**
     * Builds geocoder search text for one detail level; an unknown level or missing fields leave
     * the empty string.
     */
    private static String compileSearchString( Address address, int detail )
    {
        String ret = "";

        switch( detail )
        {
            case LocationSearchCombinations.LOCALITY:
                // When a country code is present, LOCALITY returns only the locality with every
                // "City" substring removed, so "Quebec City" becomes "Quebec " with a trailing
                // space; the country name is appended only when the code is missing.
                if( address.getLocality() != null && address.getCountryCode() != null )
                    ret = String.format( "%s", address.getLocality().replace( "City", "" ) );
                else if( address.getLocality() != null && address.getCountryName() != null )
                    ret = String.format( "%s, %s", address.getLocality(), address.getCountryName() );
                break;
            case LocationSearchCombinations.SUBADMIN:
                if( address.getSubAdminArea() != null && address.getCountryCode() != null )
                    ret = String.format( "%s, %s", address.getSubAdminArea(), address.getCountryCode() );
                else if( address.getSubAdminArea() != null && address.getCountryName() != null )
                    ret = String.format( "%s, %s", address.getSubAdminArea(), address.getCountryName() );
                break;
            case LocationSearchCombinations.SUBLOCALITY:
                if( address.getSubLocality() != null && address.getCountryCode() != null )
                    ret = String.format( "%s, %s", address.getSubLocality(), address.getCountryCode() );
                else if( address.getSubLocality() != null && address.getCountryName() != null )
                    ret = String.format( "%s, %s", address.getSubLocality(), address.getCountryName() );
                break;
            case LocationSearchCombinations.ADMIN:
                if( address.getAdminArea() != null && address.getCountryCode() != null )
                    ret = String.format( "%s, %s", address.getAdminArea(), address.getCountryCode() );
                else if( address.getAdminArea() != null && address.getCountryName() != null )
                    ret = String.format( "%s, %s", address.getAdminArea(), address.getCountryName() );
                break;
            case LocationSearchCombinations.COUNTRY:
                if( address.getCountryName() != null )
                {
                    ret = String.format( "%s", address.getCountryName() );
                    break;
                }
                // without a country name, fall back to the country code
            case LocationSearchCombinations.COUNTRY_CODE:
                if( address.getCountryCode() != null )
                    ret = String.format( "%s", address.getCountryCode() );
                break;
        }

        return ret;
    }

    /**
     * getProviders(true) lists only enabled providers, so the result is empty when location is
     * switched off.
     */
    public static List<String> enumerateLocationProviders( Context context )
    {
        List<String> ret = new ArrayList<String>();
        LocationManager manager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
        for( String loc_prov : manager.getProviders( true ) )
        {
            ret.add( loc_prov );
        }
        return ret;
    }

    /**
     * Reverse-geocodes m_LastLocation to at most one address; returns an empty list when no fix is
     * stored or when the lookup throws.
     */
    public List<Address> getLocationData( Context context )
    {
        Geocoder gcd;
        List<Address> addresses = new ArrayList<Address>();
        try
        {
            if( m_LastLocation != null )
            {
                gcd = new Geocoder( context, Locale.getDefault() );
                try
                {
                    addresses = gcd.getFromLocation( m_LastLocation.getLatitude(), m_LastLocation.getLongitude(), 1 );
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException iae)
                {
                    iae.printStackTrace();
                }
            }
        }
        catch( NullPointerException npe )
        {
            npe.printStackTrace();
        }
        return addresses;
    }

    /**
     * Returns the cached fix of the first enabled provider that has one, in provider-list order,
     * or null when none does; it requests no new fix.
     */
    public static Location getCoordsLastKnown( Context context )
    {
        Location ret = null;
        LocationManager manager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
        List<String> listLocationProviders = enumerateLocationProviders( context );
        for( String loc_prov : listLocationProviders )
        {
            ret = manager.getLastKnownLocation( loc_prov );
            if( ret != null )
                break;
        }
        return ret;
    }

    /**
     * Registers locationListener with one enabled provider and returns true, or returns false
     * without registering when no provider is enabled.
     */
    public static boolean getCoords( Context context, LocationListener locationListener )
    {
        boolean ret = false;
        LocationManager manager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
        List<String> listLocationProviders = enumerateLocationProviders( context );
        int i=0;
        int minAccuracy = 100000;
        if( !listLocationProviders.isEmpty() )
        {
            ret = true;
            // prefer the network provider, otherwise the most accurate one
            for( int x=0; x<listLocationProviders.size(); x++ )
            {
                String loc_prov = listLocationProviders.get( x );
                if( loc_prov.equals( LocationManager.NETWORK_PROVIDER ) )
                {
                    i = x;
                    break;
                }
                else if( manager.getProvider( loc_prov ).getAccuracy() < minAccuracy || minAccuracy < 0 )
                {
                    minAccuracy = manager.getProvider( loc_prov ).getAccuracy();
                    i = x;
                }
            }
            // Updates come at most every 1000 ms or after 1 m of movement, and they are delivered
            // on the main looper, so the listener runs on the UI thread whichever thread calls
            // this.
            manager.requestLocationUpdates( listLocationProviders.get( i ), 1000, 1.0f, locationListener, Looper.getMainLooper() );
        }
        return ret;
    }
    
    /**
     * Same lookup as getLocationData but for a given location; a null loc gives an empty list.
     */
    public static List<Address> getGeoLocationData( Context context, Location loc )
    {
    	List<Address> addresses = new ArrayList<Address>();
        if( loc != null )
        {
        	try
            {
                Geocoder gcd = new Geocoder( context, Locale.getDefault() );
                try
                {
                    addresses = gcd.getFromLocation( loc.getLatitude(), loc.getLongitude(), 1 );
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException iae)
                {
                    iae.printStackTrace();
                }
            }
            catch( NullPointerException npe )
            {
                npe.printStackTrace();
            }
        }
        return addresses;
    }
    
    /**
     * Reverse-geocodes through the web service; any failure, including a null loc, ends in an
     * empty list.
     */
    public static List<Address> getGeoLocationDataFromWeb( Context context, Location loc )
    {
    	List<Address> l = new ArrayList<Address>();
    	try
    	{
    		String latLocation = Double.toString( loc.getLatitude() );
    		String longLocation = Double.toString( loc.getLongitude() );
    		l = parseLocationJSON( getLocationInfoLatLon( latLocation, longLocation ));
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    	
    	return l;
    }

    /**
     * The fix is stored before the flag check, so a busy worker is not restarted, but its later
     * reads of m_LastLocation see the newer value.
     */
    public void updateLocation( Location location )
    {
        m_LastLocation = location;
        try
        {
            if( !m_ThreadIsRunning )
            {
                // Set here, before start, and cleared only at the end of run.
                m_ThreadIsRunning = true;
                Thread thread =  new Thread( LocationInfoWeatherOnline.this );
                thread.setName( "LocationUpdate" );
                thread.start();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Worker body: reverse-geocodes the stored fix, resolves it and saves the first entry's city,
     * coordinates, zip code, state and country through Preferences.
     */
    @Override
    public void run()
    {
        try
        {
            List<Address> list = getLocationData( m_Context );
            if( list != null && !list.isEmpty() )
            {
                ArrayList<SearchLocationEntry> city = LocationInfoWeatherOnline.resolve( list, m_Context );
                if( city.size() > 0 )
                {
                    // Saving happens only when both the longitude and the latitude strings differ
                    // from the stored ones; a change along one axis alone leaves the preferences
                    // unchanged.
                    if( !city.get( 0 ).longitude.equals( Preferences.loadPrefLongitude( m_Context ) ) &&
                        !city.get( 0 ).latitude.equals( Preferences.loadPrefLatitude( m_Context ) ) )
                    {
                        Preferences.savePrefCityName( m_Context, city.get( 0 ).cityname );
                        Preferences.savePrefLongitude( m_Context, city.get( 0 ).longitude );
                        Preferences.savePrefLatitude( m_Context, city.get( 0 ).latitude );
                        Preferences.savePrefZipCode( m_Context, city.get( 0 ).zipcode );
                        Preferences.savePrefStateName( m_Context, city.get( 0 ).statename );
                        Preferences.savePrefCountryName( m_Context, city.get( 0 ).countryname );
                    }
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // Cleared outside the try, so an exception during the lookup still lets the next
        // updateLocation start a worker.
        m_ThreadIsRunning = false;
    }

    /**
     * Asks the platform Geocoder for up to three matches for the free text, then falls back to the
     * web service when it finds none or throws; returns null, not an empty list, when both find
     * nothing.
     */
    public static List<Address> getLocationDataFromSearch( Context context, String search )
    {
        List<Address> l;
        try
        {
            Geocoder gcd = new Geocoder( context, Locale.getDefault() );
            l = gcd.getFromLocationName( search, 3 );
            if( l.size() <= 0 )
            {
                l = parseLocationJSON( getLocationInfo( search ) );
                if( l.size() <= 0 )
                {
                    l = null;
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            // parseLocationJSON returns a list even when it fails, so size() can be called here.
            l = parseLocationJSON( getLocationInfo( search ) );
            if( l.size() <= 0 )
            {
                l = null;
            }
        }
        return l;
    }

    /**
     * Fetches the web service's reverse-geocode answer for a coordinate pair as JSON. Network
     * errors are ignored and leave the buffer empty, which fails parsing and returns an empty
     * JSONObject; parseLocationJSON then finds no "results" and returns an empty list.
     */
    public static JSONObject getLocationInfoLatLon( String latitude, String longitude ) 
    {
    	StringBuilder stringBuilder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try 
        {
            HttpPost httppost = new HttpPost( "http://maps.google.com/maps/api/geocode/json?latlng="+latitude+","+longitude+"&sensor=false" ); 

            HttpResponse response;
            stringBuilder = new StringBuilder();

            response = client.execute(httppost);
            HttpEntity entity = response.getEntity();
            Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            // Reads one decoded character at a time until the end of the stream.
            while ((b = stream.read()) != -1) 
            {
                stringBuilder.append((char) b);
            }
        } 
        catch (ClientProtocolException e) 
        {
        } 
        catch (IOException e) 
        {
        }
        finally
        {
            // Shutting down in finally releases this call's connections on both success and
            // failure.
            client.getConnectionManager().shutdown();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {

            e.printStackTrace();

        }

        return jsonObject;
    }

    /**
     * Forward-geocodes free text through the web service, with the same reading and error handling
     * as getLocationInfoLatLon.
     */
    public static JSONObject getLocationInfo( String address ) 
    {
    	StringBuilder stringBuilder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try 
        {
        	// The search text is URL-encoded, so it stays one query value.
        	String addr_string = URLEncoder.encode( address, "UTF-8" );
            HttpPost httppost = new HttpPost( "http://maps.google.com/maps/api/geocode/json?address="+addr_string+"&sensor=false" ); 

            HttpResponse response;
            stringBuilder = new StringBuilder();

            response = client.execute(httppost);
            HttpEntity entity = response.getEntity();
            Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            while ((b = stream.read()) != -1) 
            {
                stringBuilder.append((char) b);
            }
        } 
        catch (ClientProtocolException e) 
        {
        } 
        catch (IOException e) 
        {
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {

            e.printStackTrace();

        }

        return jsonObject;
    }
    
    /**
     * Turns each item of "results" into an Address with a null locale, copying the locality,
     * first-level admin area, country and coordinates. Only the first entry of each component's
     * "types" array is checked. If a key is missing, the exception stops the loop and the
     * addresses built so far are returned.
     */
    public static List<Address> parseLocationJSON( JSONObject object )
    {
    	List<Address> ret = new ArrayList<Address>();
    	try
    	{
    		
    		for( int x=0; x<object.getJSONArray( "results" ).length(); x++ )
    		{
    			Address temp = new Address( null );
    			JSONArray addrcomp = object.getJSONArray( "results" ).getJSONObject( x ).getJSONArray( "address_components" );
	    		for( int y=0; y<addrcomp.length(); y++ )
	    		{
	    			if( addrcomp.getJSONObject( y ).getJSONArray( "types" ).getString( 0 ).equalsIgnoreCase( "locality" ) )
	    			{
	    				temp.setLocality( addrcomp.getJSONObject( y ).getString( "long_name" ) );
	    			}
	    			if( addrcomp.getJSONObject( y ).getJSONArray( "types" ).getString( 0 ).equalsIgnoreCase( "administrative_area_level_1" ) )
	    			{
	    				temp.setAdminArea( addrcomp.getJSONObject( y ).getString( "long_name" ) );
	    			}
	    			if( addrcomp.getJSONObject( y ).getJSONArray( "types" ).getString( 0 ).equalsIgnoreCase( "country" ) )
	    			{
	    				temp.setCountryName( addrcomp.getJSONObject( y ).getString( "long_name" ) );
	    			}
	    		}
	    		JSONObject coords = object.getJSONArray( "results" ).getJSONObject( x ).getJSONObject( "geometry" ).getJSONObject( "location" );
	    		temp.setLongitude( coords.getDouble( "lng" ) );
	    		temp.setLatitude( coords.getDouble( "lat" ) );
	    		Log.d( "DDD", temp.toString() );
	    		ret.add( temp );
    		}

    		return ret;
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    	return ret;
    }

    /**
     * Picks a display city: a non-empty city is returned as is; otherwise the first non-empty
     * value of subadmin, address line and admin area is used, and the country name last, which may
     * itself be null. Example: a null city, subadmin "" and addressLine "Main St" give "Main St".
     */
    public static String fixEmptyCityName( String city, String addressLine, String subadmin, String adminArea, String countryName)
    {
        String ret = "";

        if( city == null )
            city = "";
        if( city.equals( "" ) )
        {
            if( subadmin != null && !subadmin.equals( "" ) )
                ret = subadmin;
            else if( addressLine != null && !addressLine.equals( "" ) )
                ret = addressLine;
            else if( adminArea != null )
            {
                if( !adminArea.equals( "" ) )
                    ret = adminArea;
                else
                    ret = countryName;
            }
            else
                ret = countryName;
        }
        else
            ret = city;

        return ret;
    }
}
