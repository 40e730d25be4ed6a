/*
 * Parses an OpenWeatherMap XML document, either current conditions or a daily forecast, and stores
 * the result in the local database. parse builds an android.sax element tree rooted at the name
 * given to the constructor and attaches start listeners. These listeners copy attributes into one
 * map for current weather and one map per forecast day. It then runs the stream from
 * getInputStream through Xml.parse. The root's end listener, which fires once the root element
 * closes, replaces the current_condition and weather tables. Helpers turn weather codes into icon
 * names, degrees into compass points and descriptions into capitalised text.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class OpenWeatherMapFeedParser extends BaseXmlParser{ 
		
	/**
	 * Name of the document's top-level element; only the value "current" lets the root end
	 * listener write current conditions.
	 */
	String rootElement = "";
	Context m_Context;
	
	/**
	 * feedUrl is handed to BaseXmlParser; root names the top-level element the tree in parse is
	 * built from.
	 */
	protected OpenWeatherMapFeedParser(String feedUrl,Context ctx, String root) {
		super(feedUrl);
		m_Context = ctx;
		rootElement = root;		
	}
	
 
	/**
	 * Element and attribute names looked up in the feed.
	 */
	public static class OpenWeatherMapFeedTags{
		public final static String ID = "id" ;
		public final static String VALUE = "value" ;
		public final static String NAME = "name" ;
		public final static String TEMPERATURE = "temperature" ;
		public final static String PRESSURE = "pressure" ;
		public final static String HUMIDITY = "humidity" ;
		public final static String SPEED = "speed" ;
		public final static String DEG = "deg" ;
		public final static String PRECIPITATION = "precipitation" ;
		public final static String MODE = "mode" ;
		public final static String CLOUDS = "clouds" ;
		public final static String LASTUPDATE = "lastupdate" ;
		public final static String CODE = "code" ;
		
		public final static String FORECAST = "forecast" ;
		public final static String TIME = "time" ;
		public final static String DAY = "day";
		public final static String MAX = "max" ;
		public final static String MIN = "min" ;
		public final static String WINDSPEED = "windSpeed" ;
		public final static String WINDDIRECTION = "windDirection" ;
		public final static String WEATHER = "weather" ;
		public final static String NUMBER = "number" ;
		public final static String ICON = "icon" ;
		public final static String SYMBOL = "symbol" ;
		public final static String MPS = "mps" ;
		public final static String UNIT = "unit" ;
		public final static String VAR = "var" ;
			
		public final static String CURRENT = "current" ;
		public final static String WEATHERDATA = "weatherdata" ;
		public final static String WIND = "wind" ;
		public final static String DIRECTION = "direction" ;
		
		public final static String CITY = "city";
	}
	
	@Override
	public void parse() throws RuntimeException{
		// Both collections are filled by the listeners below during parsing and read only by the
		// root end listener.
		final HashMap<String,String> current = WeatherInfo.fillCurrentWeatherFields();
		final ArrayList<HashMap<String, String>> weather = new ArrayList<HashMap<String,String>>();
		
		RootElement root = new RootElement(rootElement);
		Element forecast = root.getChild(OpenWeatherMapFeedTags.FORECAST);
		Element forecastItem = forecast.getChild(OpenWeatherMapFeedTags.TIME);
		// Current wind speed and direction are read as children of the top-level wind element,
		// forecast values as children of forecast/time.
		Element windElement = root.getChild(OpenWeatherMapFeedTags.WIND);
 
		root.setEndElementListener(
		new EndElementListener(){
			public void end() 
			{
				
				// Each table is emptied and refilled only when there is data for it, so a document
				// with no forecast days keeps the previous forecast rows, and a forecast document
				// never touches current_condition.
				if(current.size()>0 && OpenWeatherMapFeedTags.CURRENT.equals(rootElement))
				{
					DatabaseWeatherOnline.emptyTable(m_Context,"current_condition");		
					DatabaseWeatherOnline.insertNewRecord(current, "current_condition", m_Context);
				}
				
				if(weather.size()>0)
				{
					DatabaseWeatherOnline.emptyTable(m_Context, "weather"); 
					DatabaseWeatherOnline.insertNewRecords(weather, "weather", m_Context);
				}
			}
		});
		
		Element lastupdate = root.getChild(OpenWeatherMapFeedTags.LASTUPDATE);
		lastupdate.setStartElementListener(
		new StartElementListener(){
			public void start(Attributes attributes) 
			{
				// Stores the raw value attribute, which is null when the attribute is absent.
				current.put("observation_time", attributes.getValue(OpenWeatherMapFeedTags.VALUE));	
			}
		});
		
		Element city = root.getChild(OpenWeatherMapFeedTags.CITY);
		city.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				String id = attributes.getValue(OpenWeatherMapFeedTags.ID);
				
				if(id == null)
					id = "0";
				
				// The city id is saved to preferences immediately during parsing, not with the
				// other data at the end; a missing id is saved as "0".
				Preferences.saveWeatherCityId(m_Context, id);
				
			}
		});
		
		Element temperature = root.getChild(OpenWeatherMapFeedTags.TEMPERATURE);			
		temperature.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String value = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				
				String tempCel = "0";
				String tempFar = "0"; 

				if(value != null)
				{
					// The value is truncated toward zero, Fahrenheit is computed from that integer
					// and truncated again; e.g. 21.7 gives 21 °C and (int)69.8 = 69 °F, and -3.7
					// gives -3 °C and 26 °F.
					int temp = (int)Localization.parseDouble(value, true);
					tempCel = Integer.toString(temp);
					tempFar = String.format("%d", (int) (1.8 * temp + 32));
				}
				
				current.put("temp_C", tempCel);
				current.put("temp_F", tempFar);
			}
			});
		  
		Element weatherElement = root.getChild(OpenWeatherMapFeedTags.WEATHER);
		 
		weatherElement.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String number = attributes.getValue(OpenWeatherMapFeedTags.NUMBER);
				String icon = attributes.getValue(OpenWeatherMapFeedTags.ICON);
				String value = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				
				if(number == null)number = "0";
				
				current.put("weatherCode", number);
				// The icon attribute only decides whether an icon is set; the icon name itself
				// comes from the weather number through getIconId.
				current.put("weatherIconUrl",  icon==null?"weather_no_data":getIconId(number));
				// fixDescription turns a missing value into an empty string.
				current.put("weatherDesc", fixDescription(value));
			}
			});
		
		Element windSpeed = windElement.getChild(OpenWeatherMapFeedTags.SPEED);
		 
		windSpeed.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String value = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				
				String windSpeedKmph = "0";
				String windSpeedMiles = "0";
			
				if(value != null)
				{
					// m/s to km/h
					double windSpeedDouble = (Localization.parseDouble(value, true) * 3.6);
					windSpeedKmph = String.format("%.2f", windSpeedDouble);
					// Miles per hour are approximated by dividing km/h by 1.6; e.g. 5 m/s gives
					// 18.00 km/h and 11.25 mph, both formatted to two decimals in the default
					// locale.
					windSpeedMiles = String.format("%.2f", (windSpeedDouble/1.6));
				}
				
				current.put("windspeedMiles", windSpeedMiles);
				current.put("windspeedKmph", windSpeedKmph);
			}
			});
		
		Element windDirection = windElement.getChild(OpenWeatherMapFeedTags.DIRECTION);
		
		windDirection.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String degree = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				String direction = attributes.getValue(OpenWeatherMapFeedTags.CODE);
				  
				String windDirection = "0";
				String windDirPoint = "";

				// A non-empty code attribute wins; the compass point is computed from the degree
				// only when no code was given, and without a degree the stored degree is "0".
				if(direction!=null && !direction.equals(""))
					windDirPoint = direction;

			 
				if(degree != null)
				{
					double windDegree = Localization.parseDouble(degree, true);
					// The stored degree is truncated, e.g. 247.5 becomes "247", while
					// getWind16Points gets the unrounded value.
					windDirection = Integer.toString((int)windDegree);
					
					if(windDirPoint.equals(""))
						windDirPoint = getWind16Points(windDegree);
				}

				current.put("winddirDegree", windDirection);
				current.put("winddir16Point", windDirPoint);
			}
			});
		
		Element rain = root.getChild(OpenWeatherMapFeedTags.PRECIPITATION);
		
		rain.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				// Current precipitation and the forecast both read the value attribute; a missing
				// attribute, as with mode "no", becomes "0".
				String value = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				  
				if(value == null)
					value = "0";
				
				current.put("precipMM", value );
			}
			});
		
		Element humidity = root.getChild(OpenWeatherMapFeedTags.HUMIDITY);
		
		humidity.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String value = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				  
				if(value == null)
					value = "0";
				
				current.put("humidity", value );
			}
			});
		
		Element pressure = root.getChild(OpenWeatherMapFeedTags.PRESSURE);
		
		pressure.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String value = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				  
				if(value == null)
					value = "0";
				
				current.put("pressure", value );
			}
			});
		 
		Element clouds = root.getChild(OpenWeatherMapFeedTags.CLOUDS);
		
		clouds.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String value = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				  
				if(value == null)
					value = "0";
				
				current.put("cloudcover", value );
			}
			});
		 

		forecastItem.setEndElementListener(
		new EndElementListener(){
			public void end() { 
				
			}
				 
		});
		
		
		// Listener for the <time> element: starts a new forecast day.
		forecastItem.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				// Each forecast day gets a fresh field map, and the child listeners below always
				// write into the last map in the list; because their elements are children of
				// time, this listener has already added that map.
				weather.add(WeatherInfo.fillWeatherFields());
				
				String date = attributes.getValue(OpenWeatherMapFeedTags.DAY); 
				// A missing day attribute stores null as the date.
				weather.get(weather.size()-1).put("date", date); 
			}
		});
		
		Element tempElement = forecastItem.getChild(OpenWeatherMapFeedTags.TEMPERATURE);
		tempElement.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String max = attributes.getValue(OpenWeatherMapFeedTags.MAX);
				String min = attributes.getValue(OpenWeatherMapFeedTags.MIN);
				  
				String tempMaxCel = "0";
				String tempMaxFar = "0";
				
				String tempMinCel = "0";
				String tempMinFar = "0";
				
				// Max and min use the same truncation as the current temperature, each on its own;
				// a missing bound stays "0" in both units.
				if(max != null)
				{
					int tempMax = (int)Localization.parseDouble(max, true);
					tempMaxCel = Integer.toString(tempMax);
					tempMaxFar = String.format("%d", (int) (1.8 * tempMax + 32));
				}
				
				if(min != null)
				{
					int tempMin = (int)Localization.parseDouble(min, true);
					tempMinCel = Integer.toString(tempMin);
					tempMinFar = String.format("%d", (int) (1.8 * tempMin + 32));
				}

				weather.get(weather.size()-1).put("tempMaxC", tempMaxCel);
				weather.get(weather.size()-1).put("tempMinC", tempMinCel);
				weather.get(weather.size()-1).put("tempMaxF", tempMaxFar);
				weather.get(weather.size()-1).put("tempMinF", tempMinFar);

			}
		});

		Element windSpeedForecast = forecastItem.getChild(OpenWeatherMapFeedTags.WINDSPEED);
		 
		windSpeedForecast.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				// The forecast speed is read from the mps attribute, while the current wind reads
				// value; the conversion is the same.
				String value = attributes.getValue(OpenWeatherMapFeedTags.MPS);
				
				String windSpeedKmph = "0";
				String windSpeedMiles = "0";
				
				if(value != null)
				{ 
					double windSpeedDouble = (Localization.parseDouble(value, true) * 3.6);
					windSpeedKmph = String.format("%.2f", windSpeedDouble);
					windSpeedMiles = String.format("%.2f", (windSpeedDouble/1.6));
				}
				
				weather.get(weather.size()-1).put("windspeedMiles", windSpeedMiles);
				weather.get(weather.size()-1).put("windspeedKmph", windSpeedKmph);
			}
		});
 
		Element windDirForecast = forecastItem.getChild(OpenWeatherMapFeedTags.WINDDIRECTION);
		
		windDirForecast.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				// The forecast direction reads deg rather than value and stores the degree under
				// winddirection, not winddirDegree.
				String degree = attributes.getValue(OpenWeatherMapFeedTags.DEG);
				String direction = attributes.getValue(OpenWeatherMapFeedTags.CODE);
				  
				String windDirection = "0";
				String windDirPoint = "";

				if(direction!=null && !direction.equals(""))
					windDirPoint = direction;

			 
				if(degree != null)
				{
					double windDegree = Localization.parseDouble(degree, true);
					windDirection = Integer.toString((int)windDegree);
					
					if(windDirPoint.equals(""))
						windDirPoint = getWind16Points(windDegree);
				}

				weather.get(weather.size()-1).put("winddirection", windDirection);
				weather.get(weather.size()-1).put("winddir16Point", windDirPoint);
			}
		});
		
		Element forecastWeatherElement = forecastItem.getChild(OpenWeatherMapFeedTags.SYMBOL);
		 
		forecastWeatherElement.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String number = attributes.getValue(OpenWeatherMapFeedTags.NUMBER);
				String name = attributes.getValue(OpenWeatherMapFeedTags.NAME);
				
				if(number == null)number = "0";
				
				weather.get(weather.size()-1).put("weatherCode", number);
				// Unlike the current symbol, the icon is always derived from the number, so a
				// missing number becomes code 0 and the default icon.
				weather.get(weather.size()-1).put("weatherIconUrl", getIconId(number));
				weather.get(weather.size()-1).put("weatherDesc", fixDescription(name));
			}
			});
		
		Element precipitationForecast = forecastItem.getChild(OpenWeatherMapFeedTags.PRECIPITATION);
		
		precipitationForecast.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {				
				String value = attributes.getValue(OpenWeatherMapFeedTags.VALUE);
				  
				if(value == null)
					value = "0";
				
				weather.get(weather.size()-1).put("precipMM", value );
			}
			});

		try{
			// Every listener must be attached before this point. The stream is closed in finally
			// even when parsing fails. Any exception is logged and rethrown as a RuntimeException;
			// a failure before the root closes skips the table updates, though a city id read
			// earlier is already saved.
			InputStream is = getInputStream();
			
			ContentHandler handler = root.getContentHandler();
			try {
				Xml.parse(is, Xml.Encoding.UTF_8, handler);
			} finally {
				is.close();
			}
			
		}catch (Exception e) { 
			Log.d("XML Parser", e.toString() ); 
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds one log line with the index and local name of each attribute, e.g. "0: value; 1:
	 * unit; ".
	 */
	private void logAttributes(Attributes attrs)
	{
		String s = "";
		for (int i = 0; i < attrs.getLength(); i++) 
		{
			s+= String.format("%d: %s; ",i,attrs.getLocalName(i)); 
		}
		Log.d("OPEN WEATHER",s); 
	}
	
	private String fixDescription(String desc)
	{
		String ret = "";
		// Capitalises the first letter and lowercases the rest, e.g. "LIGHT rain" becomes "Light
		// rain"; null and one-character input both give an empty string.
		if(desc != null && desc.length() > 1)
			ret = desc.substring(0,1).toUpperCase()+ desc.substring(1).toLowerCase();
		
		return ret;
	}
	
	private String  getIconId(String code)
	{
		String ret = "weather_no_data";
		int weatherId = 0;
		
		try
		{
			// A null or non-numeric code is printed and leaves weatherId at 0, which falls to the
			// default and returns weather_no_data, as does any code not listed.
			weatherId = Integer.parseInt(code);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		switch (weatherId) {
		case 200: 
			ret = "weather_thunderstorm_1"; //thunderstorm with light rain
			break;
			
		case 201: 
			ret = "weather_thunderstorm_1";//thunderstorm with rain
			break;
			
		case 202: 
			ret = "weather_thunderstorm_1";//thunderstorm with heavy rain
			break;
			
		case 210: 
			ret = "weather_thunderstorm_2";//light thunderstorm	
			break;
			
		case 211: 
			ret = "weather_thunderstorm_2";//thunderstorm
			break;
			
		case 212: 
			ret = "weather_thunderstorm_2";//heavy thunderstorm
			break;

		case 221: 
			ret = "weather_thunderstorm_2";//ragged thunderstorm
			break;

		case 230: 
			ret = "weather_thunderstorm_3";//thunderstorm with light drizzle
			break;

		case 231: 
			ret = "weather_thunderstorm_3";//thunderstorm with drizzle
			break;

		case 232: 
			ret = "weather_thunderstorm_3";//thunderstorm with heavy drizzle
			break;

			
		case 300: 
			ret = "weather_drizzle_1";//light intensity drizzle
			break;
			
		case 301: 
			ret = "weather_drizzle_1";//drizzle
			break;
			
		case 302: 
			ret = "weather_drizzle_1";//heavy intensity drizzle
			break;
			
		case 310: 
			ret = "weather_drizzle_2";//light intensity drizzle rain
			break;
			
		case 311: 
			ret = "weather_drizzle_2";//drizzle rain
			break;

			
		case 312: 
			ret = "weather_drizzle_2";//heavy intensity drizzle rain
			break;
			
		case 321: 
			ret = "weather_drizzle_1";//shower drizzle
			break;
			
		case 500: 
			ret = "weather_rain_1";//light rain
			break;
		
		case 501: 
			ret = "weather_rain_1";//moderate rain
			break;
			
		case 502: 
			ret = "weather_rain_1";//heavy intensity rain	
			break;
			
		case 503: 
			ret = "weather_rain_1";//very heavy rain
			break;
			
		case 504: 
			ret = "weather_rain_1";//extreme rain
			break;
			
		case 511: 
			ret = "weather_rain_2";//freezing rain
			break;
			
		case 520: 
			ret = "weather_rain_1";//light intensity shower rain
			break;
			
		case 521: 
			ret = "weather_rain_1";//shower rain
			break;
			
		case 522: 
			ret = "weather_rain_1";//heavy intensity shower rain
			break;
			
		case 600: 
			ret = "weather_snow_1";//light snow
			break;
			
		case 601: 
			ret = "weather_snow_1";//snow
			break;
			
		case 602: 
			ret = "weather_snow_1";//heavy snow
			break;
			
		case 611: 
			ret = "weather_snow_2";//sleet
			break;
			
		case 621: 
			ret = "weather_snow_1";//shower snow
			break;
			
		case 701: 
			ret = "weather_atmosphere_1";//mist
			break;
			
		case 711: 
			ret = "weather_atmosphere_2";//smoke
			break;
			
		case 721: 
			ret = "weather_atmosphere_3";//haze
			break;
			
		case 731: 
			ret = "weather_atmosphere_4";//sand/ dust whirls
			break;
			
		case 741: 
			ret = "weather_atmosphere_5";//fog
			break;
			
		case 800: 
			ret = "weather_clouds_1";//sky is clear
			break;
			
		case 801: 
			ret = "weather_clouds_2";//few clouds
			break;
			
		case 802: 
			ret = "weather_clouds_3";//scattered clouds
			break;
			
		case 803: 
			ret = "weather_clouds_4";//broken clouds
			break;
			
		case 804: 
			ret = "weather_clouds_5";//overcast clouds
			break;
			
		case 900: 
			ret = "weather_extreme_1";//tornado
			break;
			
		case 901: 
			ret = "weather_extreme_2";//tropical storm
			break;
			
		case 902: 
			ret = "weather_extreme_3";//hurricane
			break;
			
		case 903: 
			ret = "weather_extreme_4";//cold
			break;
			
		case 904: 
			ret = "weather_extreme_5";//hot
			break;
			
		case 905: 
			ret = "weather_extreme_6";//windy
			break;
			
		case 906: 
			ret = "weather_extreme_7";//hail
			break;
			
		default:
			break;
		} 
		
		return ret;
	}
	
	private String  getWind16Points(double deg)
	{
		String dir = "";
		
		// Each of the 16 points covers 22.5 degrees centred on its bearing, with the upper bound
		// inclusive, and N wraps around 0 to cover both ends. The ranges do not overlap, so at
		// most one branch matches; e.g. 200 lies in (191.25, 213.75] and gives SSW. Negative
		// values, values above 360 and NaN match nothing and return an empty string.
		if(deg > 348.75 && deg <= 360 || deg >= 0  && deg <= 11.25  ) 
			dir = "N";
		if(deg > 11.25 && deg <= 33.75) 
			dir = "NNE";
		if(deg > 33.75 && deg <= 56.25) 
			dir = "NE";
		if(deg > 56.25 && deg <= 78.75) 
			dir = "ENE";
		if(deg > 78.75 && deg <= 101.25) 
			dir = "E";
		if(deg > 101.25 && deg <= 123.75) 
			dir = "ESE";
		if(deg > 123.75 && deg <= 146.25) 
			dir = "SE";
		if(deg > 146.25 && deg <= 168.75) 
			dir = "SSE";
		if(deg > 168.75 && deg <= 191.25) 
			dir = "S";
		if(deg > 191.25 && deg <= 213.75) 
			dir = "SSW";
		if(deg > 213.75 && deg <= 236.25) 
			dir = "SW";
		if(deg > 236.25 && deg <= 258.75) 
			dir = "WSW";
		if(deg > 258.75 && deg <= 281.25) 
			dir = "W";
		if(deg > 281.25 && deg <= 303.75) 
			dir = "WNW";
		if(deg > 303.75 && deg <= 326.25) 
			dir = "NW";
		if(deg > 326.25 && deg <= 348.75) 
			dir = "NNW";
		
		return dir;
	}
}
