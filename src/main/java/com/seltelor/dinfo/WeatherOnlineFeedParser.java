/*
 * Parses an XML weather feed with Android's SAX element listeners and replaces three database
 * tables with what it read. parse() registers callbacks under a "data" root: text of children of
 * current_condition goes into one map, each weather element opens a new map appended to a list,
 * and the request query fills a third map. When the root element closes, each non-empty collection
 * replaces the rows of its table through DatabaseWeatherOnline. The stored icon value is not the
 * feed's text but a name derived from the weather code read before it, via getIconId. Stream or
 * parse failures are logged and rethrown unchecked.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class WeatherOnlineFeedParser extends BaseXmlParser {
	/**
	 * Context handed to every DatabaseWeatherOnline call made when the root element ends.
	 */
	Context m_Context;

	/**
	 * The URL goes to BaseXmlParser; parse() later reads the document through getInputStream().
	 */
	public WeatherOnlineFeedParser(String xmlUrl, Context context) {
		super(xmlUrl);
		m_Context = context;
	}

	@Override
	public void parse() throws RuntimeException {
		// These three collections are final so the anonymous listeners can capture them; they are
		// filled during parsing and read once in the root end listener.
		final HashMap<String, String> current = WeatherInfo.fillCurrentWeatherFields();
		final ArrayList<HashMap<String, String> > weather = new ArrayList<HashMap<String, String> >();
		final HashMap<String, String> requestQuery = new HashMap<String, String>();
		// Listeners only match elements at these exact paths under a root named "data"; an element
		// with the same name elsewhere in the tree is ignored.
		final RootElement root = new RootElement("data");
		Element currentItem = root.getChild("current_condition");
		Element forecastItem = root.getChild("weather");
		Element headItem = root.getChild("request");
		
		// Fires once, after the whole document has been read, so each table is written only after
		// parsing succeeds. Each table is emptied before insertion so it holds just the latest
		// feed; a collection that stayed empty leaves its table untouched, so for example a feed
		// without weather elements keeps the previous forecast rows.
		root.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if(current.size() > 0) {
					DatabaseWeatherOnline.emptyTable(m_Context, "current_condition");
					DatabaseWeatherOnline.insertNewRecord(current, "current_condition", m_Context);
				}
				if(weather.size() > 0) {
					DatabaseWeatherOnline.emptyTable(m_Context, "weather");
					DatabaseWeatherOnline.insertNewRecords(weather, "weather", m_Context);
				}
				if(requestQuery.size() > 0) {
					DatabaseWeatherOnline.emptyTable(m_Context, "request");
					DatabaseWeatherOnline.insertNewRecord(requestQuery, "request", m_Context);
				}
			}
		});
		
		// Only the query child of request is kept; it becomes the single row of the request table.
		headItem.getChild("query").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	requestQuery.put("query", body);
            	
            }
		});
		currentItem.setEndElementListener(new EndElementListener() {	
			public void end() {
			}
		});
		currentItem.getChild("observation_time").setEndTextElementListener(new EndTextElementListener() {	
			public void end(String body) {
				current.put("observation_time", body);
			}
		});
		currentItem.getChild("temp_C").setEndTextElementListener(new EndTextElementListener() {	
			public void end(String body) {
				current.put("temp_C", body);
			}
		});
		currentItem.getChild("temp_F").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("temp_F", body);
			}
		});
		currentItem.getChild("weatherCode").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("weatherCode", body);
			}
		});
		currentItem.getChild("weatherIconUrl").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				
				// The value returned here is not used; the stored icon comes from the weather code
				// below.
				WeatherInfo.cleanUrlPart(body);
				
				// Relies on weatherCode appearing before weatherIconUrl in the feed. If it has not
				// been read yet, the code falls back to "0", which getIconId maps to
				// "weather_no_data".
				String weatherCode = current.get("weatherCode");
				if(weatherCode == null) weatherCode = "0";
				
				// Example: a weatherCode of "116" stores "weather_clouds_2" under weatherIconUrl.
				String sIcon = getIconId(weatherCode);
				current.put("weatherIconUrl", sIcon);
				
			}
		});
		currentItem.getChild("weatherDesc").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("weatherDesc", body);
			}
		});
		currentItem.getChild("windspeedMiles").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current.put("windspeedMiles", body);
			}
		});
		currentItem.getChild("windspeedKmph").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current.put("windspeedKmph", body);
			}
		});
		currentItem.getChild("winddirDegree").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("winddirDegree", body);
			}
		});
		currentItem.getChild("winddir16Point").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("winddir16Point", body);
			}
		});
		currentItem.getChild("precipMM").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current.put("precipMM", body);
			}
		});
		currentItem.getChild("humidity").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("humidity", body);
			}
		});
		currentItem.getChild("visibility").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("visibility", body);
			}
		});
		currentItem.getChild("pressure").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("pressure", body);
			}
		});
		currentItem.getChild("cloudcover").setEndTextElementListener(new EndTextElementListener() {		
			public void end(String body) {
				current.put("cloudcover", body);
			}
		});
		
		forecastItem.setEndElementListener(new EndElementListener() {	
			public void end() {
			}
		});
		// Fires at each weather start tag, before any of its children, appending a fresh map;
		// every child listener below writes to the last map in the list, so values always land in
		// the forecast currently open.
		forecastItem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				weather.add(WeatherInfo.fillWeatherFields());
			}
		});
		forecastItem.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	// The list is never empty here, because the start listener has already added a map
            	// for the enclosing weather element.
            	weather.get(weather.size() - 1).put("date", body);
            }
		});
		forecastItem.getChild("tempMaxC").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("tempMaxC", body);
            }
		});
		forecastItem.getChild("tempMaxF").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("tempMaxF", body);
            }
		});
		forecastItem.getChild("tempMinC").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("tempMinC", body);
            }
		});
		forecastItem.getChild("tempMinF").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("tempMinF", body);
            }
		});
		forecastItem.getChild("windspeedMiles").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("windspeedMiles", body);
            }
		});
		forecastItem.getChild("windspeedKmph").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("windspeedKmph", body);
            }
		});
		forecastItem.getChild("winddirection").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("winddirection", body);
            }
		});
		forecastItem.getChild("winddir16Point").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("winddir16Point", body);
            }
		});
		forecastItem.getChild("winddirDegree").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("winddirDegree", body);
            }
		});
		forecastItem.getChild("weatherCode").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("weatherCode", body);
            }
		});
		forecastItem.getChild("weatherIconUrl").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	
            	// Reads the code from the same forecast map, so as with current conditions
            	// weatherCode has to come earlier inside this weather element; otherwise the "0"
            	// fallback gives "weather_no_data". The element's own text is ignored.
            	String weatherCode = weather.get(weather.size() - 1).get("weatherCode");
            	if(weatherCode == null) weatherCode = "0";
            	String sIcon = getIconId(weatherCode);
            	weather.get(weather.size() - 1).put("weatherIconUrl", sIcon);
            }
		});
		forecastItem.getChild("weatherDesc").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("weatherDesc", body);
            }
		});
		forecastItem.getChild("precipMM").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	weather.get(weather.size() - 1).put("precipMM", body);
            }
		});

		// Listeners must all be registered before this point; the content handler from root
		// dispatches them as Xml.parse walks the stream.
		try {
			InputStream is = getInputStream();
			ContentHandler ch = root.getContentHandler();
			Xml.parse(is, Xml.Encoding.UTF_8, ch);
		}
		catch (Exception e) {
			// Any failure, whether opening the stream or malformed XML, is logged and wrapped, so
			// callers only need to catch RuntimeException. When parsing fails the root end
			// listener does not run, so the tables are left untouched.
			Log.d("XML Parser", e.toString());
			throw new RuntimeException(e);
		}	
		
	}

	/**
	 * Maps a numeric weather code string to an icon name. The default is "weather_no_data",
	 * returned for any code without a case.
	 */
	private String getIconId(String sWeatherId)
	{
		String ret = "weather_no_data";
		// Stays 0 when parsing fails. 0 has no case, so input such as "abc" or "" yields
		// "weather_no_data" after the stack trace is printed.
		int weatherId = 0;
		try
		{
			// Integer.parseInt accepts only a plain decimal integer, so input with surrounding
			// whitespace such as " 113" fails and falls to the default.
			weatherId = Integer.parseInt(sWeatherId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Several codes share one icon name: for example 263, 266 and 293 all return
		// "weather_rain_1", and 179 and 227 both return "weather_snow_1".
		switch(weatherId)
		{
		case 113: ret = "weather_clouds_1";	break;
		case 116: ret = "weather_clouds_2";	break;
		case 119: ret = "weather_clouds_3";	break;
		case 122: ret = "weather_clouds_5";	break;
		case 143: ret = "weather_atmosphere_1";	break;
		case 176: ret = "weather_rain_1";	break;
		case 179: ret = "weather_snow_1";	break;
		case 182: ret = "weather_snow_2";	break;
		case 185: ret = "weather_rain_2";	break;
		case 200: ret = "weather_thunderstorm_2";	break;
		case 227: ret = "weather_snow_1";	break;
		case 230: ret = "weather_extreme_7";	break;
		case 248: ret = "weather_atmosphere_5";	break;
		case 260: ret = "weather_atmosphere_5";	break;
		case 263: ret = "weather_rain_1";	break;
		case 266: ret = "weather_rain_1";	break;
		case 281: ret = "weather_rain_2";	break;
		case 284: ret = "weather_rain_2";	break;
		case 293: ret = "weather_rain_1";	break;
		case 296: ret = "weather_rain_1";	break;
		case 299: ret = "weather_rain_1";	break;
		case 302: ret = "weather_rain_1";	break;
		case 305: ret = "weather_rain_1";	break;
		case 308: ret = "weather_rain_1";	break;
		case 311: ret = "weather_rain_2";	break;
		case 314: ret = "weather_rain_2";	break;
		case 317: ret = "weather_snow_2";	break;
		case 320: ret = "weather_snow_2";	break;
		case 323: ret = "weather_snow_1";	break;
		case 326: ret = "weather_snow_1";	break;
		case 329: ret = "weather_snow_1";	break;
		case 332: ret = "weather_snow_1";	break;
		case 335: ret = "weather_snow_1";	break;
		case 338: ret = "weather_snow_1";	break;
		case 350: ret = "weather_rain_2";	break;
		case 353: ret = "weather_rain_1";	break;
		case 356: ret = "weather_rain_1";	break;
		case 359: ret = "weather_rain_1";	break;
		case 362: ret = "weather_snow_2";	break;
		case 365: ret = "weather_snow_2";	break;
		case 368: ret = "weather_snow_1";	break;
		case 371: ret = "weather_snow_1";	break;
		case 374: ret = "weather_rain_2";	break;
		case 377: ret = "weather_rain_2";	break;
		case 386: ret = "weather_thunderstorm_1";	break;
		case 389: ret = "weather_thunderstorm_3";	break;
		case 392: ret = "weather_snow_1";	break;
		case 395: ret = "weather_snow_1";	break;
		default: break;
		}
		
		return ret;
	}
}
