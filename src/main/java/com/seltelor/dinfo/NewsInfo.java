/*
 * Keeps a database table of news items filled from the user's saved feeds and shows one random
 * item in a home-screen widget. updateNews starts run() on a worker thread, which fetches each
 * feed either as JSON from the feed-load service or as XML through a SAX parser, then replaces the
 * news table in one step. The worker reports back through a Handler, which clears the running
 * flag, marks new news and restarts the update service. Progress broadcasts carry start, per-feed
 * status and end events, and the static helpers let other code look up or search feeds without a
 * NewsInfo instance.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class NewsInfo implements Runnable {

	/**
	 * Broadcast action for the end of an update; its "success" extra is 1 when items were stored
	 * or the feed list was empty, and 0 otherwise or when an update was already running.
	 */
	public static final String NEWS_UPDATE_PROGRESS_END = "com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_END";
	
	/**
	 * Set by updateNews before the worker starts, then read by both run() and the Handler to
	 * decide whether progress broadcasts go out.
	 */
	private boolean m_WithProgress = false;
	public static final String FEEDS_CHANGED ="com.seltelor.dinfo.FEEDS_CHANGED";
	public static final String FILTER_FEEDS  ="com.seltelor.dinfo.FILTER_FEEDS";
	public final static String NEWS_TABLE = "news_list";
	public final static int UPDATE_PROGRESS_INDEX = 0;
	public final static int UPDATEPROGRESSMESSAGE = R.string.update_progress_news;
	private static final String TAG = "NewsInfo";
    
	/**
	 * The first %s takes the URL-encoded feed link and the second the maximum number of entries,
	 * which run() sets to "10".
	 */
	public static String GoogleUrl = "http://ajax.googleapis.com/ajax/services/feed/load?&q=%s&v=1.0&num=%s&key=YOUR_API_KEY";
	/**
	 * Its single %s takes the URL-encoded search text, and the userip parameter is left blank.
	 */
	public static String GoogleQueryUrl = 
		"https://ajax.googleapis.com/ajax/services/feed/find?v=1.0&q=%s&userip=";
	/**
	 * UPDATE Indicator
	 */
	public static boolean m_NewUpdate = false;
	/**
	 * True from the start of a worker until the Handler receives its result; while it is set,
	 * updateNews starts no second thread and cycleNewsItems leaves the text alone.
	 */
	private boolean m_ThreadIsRunning = false;
	private ArrayList<FeedsListItem> m_FeedsList = new ArrayList<FeedsListItem>();
	// Receives the result of the update thread
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			Log.d(TAG, Integer.toString(msg.what));
			m_ThreadIsRunning = false;
			m_NewUpdate = true;
			// SAVE TIME LAST UPDATE
			DinfoConfigure.setLastUpdateNewsPref(m_Context);
			// msg.what is 1 when run() stored new items and 0 when nothing was fetched, and it is
			// passed on unchanged as the "success" extra.
			if(m_WithProgress)
				sendProgressEnd(msg.what);
			// Start update service
			Intent intent = new Intent(m_Context, UpdateInfoService.class);
			intent.setAction("com.google.app.dinfo.NEWS_UPDATE");
			intent.putExtra("show_progress", false);
			m_Context.startService(intent);
		}
	};
	Context m_Context;

	public NewsInfo(Context context){
		super();
		m_Context = context; 		
	}

	/**
	 * Reads every row of the news table, so the caller gets its own list rather than a view on
	 * shared state.
	 */
	static public ArrayList<HashMap<String, String>> getCopyOfData(Context context){
		return DatabaseWeatherOnline.readRecordsArray(NEWS_TABLE, context);
	}

	public boolean isEmpty(){
		long numb = DatabaseWeatherOnline.countRecords(NEWS_TABLE, m_Context);
		return (numb <= 0);
	}

	/**
	 * Rebuilds m_FeedsList from every row of "feeds_table", keeping each row's title, link, type
	 * and idx; both updateNews and run() call it, so the worker sees the list as it stands when
	 * the thread begins.
	 */
	private void loadFeeds(){
		m_FeedsList.clear();
		ArrayList<HashMap<String, String>> list = DatabaseWeatherOnline.readRecordsArray(
				"feeds_table", m_Context);
		FeedsListItem item;
		for(int x=0; x<list.size(); x++){
			item = new FeedsListItem(list.get(x).get("title"), 
					list.get(x).get("link"), 
					list.get(x).get("type"));
			item.idx = list.get(x).get("idx");
			m_FeedsList.add(item);
		}
	}

	public void cycleNewsItems(RemoteViews contentView, int displayView){
		// The icon shows the "new" variant while m_NewUpdate is set, with smaller drawables for
		// the dinfo_widget_320 layout.
		if(m_NewUpdate)
			if(contentView.getLayoutId() != R.layout.dinfo_widget_320)
				contentView.setImageViewResource(R.id.newsImage, R.drawable.new_news);
			else
				contentView.setImageViewResource(R.id.newsImage, R.drawable.new_news_small);
		else
			if(contentView.getLayoutId() != R.layout.dinfo_widget_320)
				contentView.setImageViewResource(R.id.newsImage, R.drawable.news);
			else
				contentView.setImageViewResource(R.id.newsImage, R.drawable.news_small);
			
		// Text is refreshed only when displayView is NEWS and no update is running, because run()
		// empties and refills the news table while the flag is set.
		if(displayView == UpdateInfoService.Functionalities.NEWS && !m_ThreadIsRunning){
			HashMap<String, String> item;
			item = DatabaseWeatherOnline.readRandomRecord(NEWS_TABLE, m_Context);
			// An empty map from readRandomRecord is treated as an empty table and shows the
			// no-data string instead.
			if(item.size() > 0){
				try{
					String newsTitle = item.get(NewsListItemNames.TITLE),
					newsSource = item.get(NewsListItemNames.AUTHOR);
					String[] items = formatItems(newsTitle, newsSource);
					contentView.setTextViewText(R.id.displayNewsText, items[0]);
					contentView.setTextViewText(R.id.displayNewsSource, items[1]);				      
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				contentView.setTextViewText(R.id.displayNewsText, 
					m_Context.getResources().getString(R.string.news_forms_no_data));				
			}
		}
	}

	/**
	 * When the source is empty, a dash found within the first 15 characters of the title is taken
	 * as the separator between title and source. For example, "Rain today - AP" has its dash at
	 * index 11, which gives title "Rain today" and source " AP", keeping the space. A non-empty
	 * source is never parsed, and a null source throws NullPointerException.
	 */
	static public String[] formatItems(String newsTitle,String newsSource){
		String[] items = {newsTitle, newsSource};
	    int position;
	    if(items[1].equals("")){
		    // check delimiter	    
		    String tmp = items[0];
	    	if((position = tmp.lastIndexOf("-")) > -1 && position < 15){
	    		items[1] = tmp.substring(position+1);
	    		// The cut also drops the single space before the dash, if there is one; a dash at
	    		// index 0 leaves the title empty.
	    		items[0] = tmp.substring(0, position > 0 && tmp.charAt(position-1) == ' ' ? position-1 : position);
	    	}
	    }
	    return fixName(items);
	}

	/**
	 * Only the "&#39;" entity is turned into an apostrophe. A new array is returned and the
	 * argument is left unchanged.
	 */
	static private String[] fixName(String[] item){
		String[] fixedItems = {item[0], item[1]};
		if(item[0].contains("&#39;")){
			fixedItems[0] = item[0].replace("&#39;", "'");
		}
		
		if(item[1].contains("&#39;")){
			fixedItems[1] = item[1].replace("&#39;", "'");
		}
		return fixedItems;
	}

	/**
	 * A non-empty feed list starts a worker that reports through the Handler. An empty list sends
	 * end status 1 straight away, even without progress, and starts nothing. A call made while a
	 * worker is running only sends end status 0, and only when withProgress is true.
	 */
	public void updateNews(boolean withProgress){		
		if(! m_ThreadIsRunning){
			loadFeeds();			
			// Check is empty list
			if(m_FeedsList.isEmpty()){
				// send end status
				sendProgressEnd(1);
			}else{	
				m_WithProgress = withProgress;
				Thread thread = new Thread(this);
				thread.setName("NewsUpdate");			
				// The flag is set before start() so that an overlapping call cannot launch a
				// second thread.
				m_ThreadIsRunning = true;
				sendProgressStart();
				thread.start();
			}
		}else 
			if(withProgress)
				sendProgressEnd(0);
	}

	/**
	 * Fetches urldata, checks for status "200" and parses the feed into feed and feedItemList,
	 * tagging each item with idx "-1". Every failure (a bad URL, I/O, JSON or a non-200 status) is
	 * logged and returns false, and items added before a JSON error can remain in feedItemList.
	 */
	static public Boolean checkFeedExists(String urldata, StringBuffer feed, ArrayList<HashMap<String, String>> feedItemList){
		BufferedReader reader;
		JSONObject jsonObject;
		StringBuilder builder;
		String line;
		URL url;
		URLConnection connection;
		try {
			url = new URL(urldata);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return	false;
		}
		// Send query
		try{
			connection = url.openConnection();				
			connection.addRequestProperty("Referer", "www.dinfo.example");
		}catch(Exception e){
			e.printStackTrace();
			return	false;
		}
		// Get Response
		builder = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		} catch (IOException e) {
			e.printStackTrace();
			return	false;
		}
		// Parse
		try{
			while((line = reader.readLine()) != null){
				builder.append(line);
			}
		}catch(IOException e){
			e.printStackTrace();
			return	false;
		}finally{
			try{ reader.close(); }catch(IOException e){}
		}
	 	try{	
	 		jsonObject = new JSONObject(builder.toString());
	 		if(checkJSONResponse(jsonObject))
				parseJsonResponse(JSONElements.RESPONSEDATA, jsonObject, feed, feedItemList, "-1");
	 		else
	 			return	false;
	 	}catch(JSONException je){
	 		je.printStackTrace();
	 		return	false;
	 	}
		return	true;
	}

	/**
	 * Runs a feed search for queryString and adds one map per match to feedItemList. It returns
	 * true only when the response has status "200" and every entry parses; otherwise exceptions
	 * are logged and it returns false.
	 */
	static public boolean queryFeeds(String queryString, ArrayList<HashMap<String, String>> feedItemList){
		boolean fret = false;
		BufferedReader reader;
		JSONObject jsonObject;
		StringBuilder builder;
		String line;
		try {
			URL url = new URL(String.format(GoogleQueryUrl, URLEncoder.encode(queryString)));
			URLConnection connection = url.openConnection();
			connection.addRequestProperty("Referer", "www.dinfo.example");
			// Get Response
			builder = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Parse
			while((line = reader.readLine()) != null){
				builder.append(line);
			}
			reader.close();
			Log.d(TAG, builder.toString());
		 	jsonObject = new JSONObject(builder.toString());
		 	if(checkJSONResponse(jsonObject)){
				parseSearchQueryJsonResponse(JSONElements.RESPONSEDATA, jsonObject, feedItemList);
				fret = true;
		 	}else
				return	fret;	 			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(JSONException je){
			je.printStackTrace();
	 	}
		return	fret;
	}

	/**
	 * Follows the same pipeline as checkFeedExists, except that idx is stored in every item so the
	 * items stay linked to their row in "feeds_table".
	 */
	public static Boolean getFeedData(String urldata, StringBuffer feed,
			ArrayList<HashMap<String, String>> feedItemList, String idx) {
		BufferedReader reader;
		JSONObject jsonObject;
		StringBuilder builder;
		String line;
		URL url;
		URLConnection connection;
		try {
			url = new URL(urldata);
			Log.d("NewsLink", urldata);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return	false;
		}
		// Send query
		try{
			connection = url.openConnection();				
			connection.addRequestProperty("Referer", "www.dinfo.example");
		}catch(Exception e){
			e.printStackTrace();
			return	false;
		}
		// Get Response
		builder = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		} catch (IOException e) {
			e.printStackTrace();
			return	false;
		}
		// Parse
		try{
			while((line = reader.readLine()) != null){
				builder.append(line);
			}
		}catch(IOException e){
			e.printStackTrace();
			return	false;
		}finally{
			try{ reader.close(); }catch(IOException e){}
		}
	 	try{	
	 		jsonObject = new JSONObject(builder.toString());
	 		if(checkJSONResponse(jsonObject))
				parseJsonResponse(JSONElements.RESPONSEDATA, jsonObject, feed, feedItemList, idx);
	 		else
	 			return	false;
	 	}catch(JSONException je){
	 		je.printStackTrace();
	 		return	false;
	 	}
		return	true;
	}

	/**
	 * Descends from responseData to its entries array, turning each entry into a map; an entry
	 * missing any of the four fields throws JSONException, which ends the whole parse.
	 */
	private static Boolean parseSearchQueryJsonResponse(String elementName, JSONObject jo, ArrayList<HashMap<String, String>> list)throws JSONException{
		if(elementName.equalsIgnoreCase(JSONElements.RESPONSEDATA)){
			JSONObject subJO = (JSONObject)jo.get(elementName);
			parseSearchQueryJsonResponse(SearchQueryJSONElements.ENTRIES, subJO, list);
		}else if(elementName.equalsIgnoreCase(JSONElements.ENTRIES)){
			JSONArray ja = jo.getJSONArray(JSONElements.ENTRIES);
			for(int x=0; x<ja.length(); x++){					
				JSONObject entry = (JSONObject)ja.get(x);	
				HashMap<String, String> newsItem = new HashMap<String, String>();
				// set Data
				newsItem.put(SearchQueryJSONElements.LINK, entry.getString(SearchQueryJSONElements.URL));
				newsItem.put(SearchQueryJSONElements.TITLE, entry.getString(SearchQueryJSONElements.TITLE));
				newsItem.put(SearchQueryJSONElements.URL, entry.getString(SearchQueryJSONElements.LINK));
				newsItem.put(SearchQueryJSONElements.CONTENTSNIPPET, entry.getString(SearchQueryJSONElements.CONTENTSNIPPET));					
				list.add(newsItem);
			}
		}
		return	true;
	}

	/**
	 * Descends from responseData to feed to entries by calling itself with the next element name.
	 * The feed title is appended to the caller's feed buffer, and that text is copied into every
	 * item, so the buffer should start empty. A missing field throws JSONException after earlier
	 * entries were already added to list.
	 */
	private static Boolean parseJsonResponse(String elementName, JSONObject jo, StringBuffer feed, ArrayList<HashMap<String, String>> list, String idx)throws JSONException{
		if(elementName.equalsIgnoreCase(JSONElements.RESPONSEDATA)){
			JSONObject subJO = (JSONObject)jo.get(elementName);
			parseJsonResponse(JSONElements.FEED, subJO, feed, list,idx);
		}else if(elementName.equalsIgnoreCase(JSONElements.FEED)){
			JSONObject subJO = (JSONObject)jo.get(elementName);						
			feed.append(subJO.getString(JSONElements.FEEDTITLE));
			parseJsonResponse(JSONElements.ENTRIES, subJO, feed, list, idx);
		}else if(elementName.equalsIgnoreCase(JSONElements.ENTRIES)){
			JSONArray ja = jo.getJSONArray(JSONElements.ENTRIES);
			for(int x=0; x<ja.length(); x++){					
				JSONObject entry = (JSONObject)ja.get(x);
				HashMap<String, String> newsItem = new HashMap<String, String>();
				// set Data
				newsItem.put(NewsListItemNames.LINK, entry.getString(NewsListItemNames.LINK));
				newsItem.put(NewsListItemNames.TITLE, entry.getString(NewsListItemNames.TITLE));
				newsItem.put(NewsListItemNames.AUTHOR, entry.getString(NewsListItemNames.AUTHOR));
				newsItem.put(NewsListItemNames.PUBLISHEDDATE, entry.getString(NewsListItemNames.PUBLISHEDDATE));					
				newsItem.put(NewsListItemNames.CONTENTSNIPPET, entry.getString(NewsListItemNames.CONTENTSNIPPET));
				newsItem.put(NewsListItemNames.CONTENT, entry.getString(NewsListItemNames.CONTENT));
				newsItem.put(NewsListItemNames.FEED, feed.toString());
				newsItem.put("idx", idx);
				list.add(newsItem);					
			}					
		}				
		return	true;
	}

	/**
	 * A missing or unreadable responseStatus is logged and counts as failure, just like any value
	 * other than "200".
	 */
	private static Boolean checkJSONResponse(JSONObject jo){
		Boolean fret = false;
		try{
			if(jo.getString(JSONElements.RESPONSESTATUS).equals("200"))
				fret = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return	fret;
	}

	/**
	 * pos is the zero-based index of the feed about to be fetched. For three feeds this sends pos
	 * 0, 1 and 2 with length 3, and no status for completion, which comes from sendProgressEnd.
	 */
	private void sendProgressStatus(int pos,int length){
		Intent intent = new Intent();
		intent.setAction("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_STATUS");	
		intent.putExtra("item", UPDATE_PROGRESS_INDEX);
		intent.putExtra("length", length);
		intent.putExtra("pos", pos);
		m_Context.sendBroadcast(intent);
	}

	private void sendProgressStart(){
		Intent intent = new Intent();
		intent.setAction("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_START");	
		intent.putExtra("item", UPDATE_PROGRESS_INDEX);
		m_Context.sendBroadcast(intent);
	}

	private void sendProgressEnd(int what){
		Intent intent = new Intent();
		intent.setAction(NEWS_UPDATE_PROGRESS_END);	
		intent.putExtra("item", UPDATE_PROGRESS_INDEX);
		intent.putExtra("success", what);
		m_Context.sendBroadcast(intent);
	}
	/**
	 * Update News
	 */
	public void run(){
		// Loading feeds list
		loadFeeds();
		String sIp = "";
		try {
			InetAddress ip;
			ip = InetAddress.getLocalHost();
			byte[] byteIp = ip.getAddress();
			for(int x=0; x<byteIp.length; x++) //byte to String valid value is (-128 to 127)
				sIp = sIp + byteIp[x];
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        ArrayList<HashMap<String, String>> feedItemListAll = new ArrayList<HashMap<String, String>>();        	
		ArrayList<HashMap<String, String>> feedItemList = new ArrayList<HashMap<String, String>>();
		
        GoogleNewsXmlParser googleHandler = new GoogleNewsXmlParser();
        
    	String loc;
    	String[] locs;
    	String link;
		// Each feed is handled on its own: a failure in one is logged or skipped, and the rest are
		// still fetched.
		for(int x=0; x<m_FeedsList.size(); x++){
			StringBuffer feed = new StringBuffer("");
			// Send message for Progress indicator
			if(m_WithProgress)
				sendProgressStatus(x, m_FeedsList.size());
    		// Load My Feeds
			if(m_FeedsList.get(x).type.equals("MY")){
	    		try {
	    			String realUrl = String.format(GoogleUrl, URLEncoder.encode(
	    					m_FeedsList.get(x).link), "10");
	    			Log.d("loc", "======================" + realUrl);
	    			// feedItemList is reused for every feed: emptied before each fetch, so that
	    			// items of a feed that failed partway are dropped, and after its items are copied.
	    			feedItemList.clear();
	    			if(getFeedData(realUrl,	feed, feedItemList, m_FeedsList.get(x).idx)){
	    				feedItemListAll.addAll(feedItemList);
	    				feedItemList.clear();
	    			}
		    	} catch (Exception e) {
			           e.printStackTrace();
			    }
			}else{
				// get locale for Google feeds
				loc = Preferences.loadGoogleFeedsLocale(m_Context);
				Locale userLocale;				
				
				// The stored locale must look like "lang_country". For example, "de_DE" gives
				// "&hl=de&ned=DE", while a value without exactly one underscore, or an empty one,
				// is replaced by "en_us" in preferences. Locale makes the country upper case, so
				// "en_us" yields ned=US.
				if(! loc.equals("")){
					locs = loc.split("_");
					if(locs.length == 2)
						userLocale = new Locale(locs[0], locs[1]);
					else{
						Preferences.saveGoogleFeedsLocale(m_Context, "en_us");
						userLocale =  new Locale("en", "us");
					}					
				}else{					
					userLocale =  new Locale("en", "us");
					Preferences.saveGoogleFeedsLocale(m_Context, "en_us");
				}				
				link = "&hl=%s&ned=%s";
				// Load Google Feeds
				link = m_FeedsList.get(x).link + 
					String.format(link, userLocale.getLanguage()
							, userLocale.getCountry());
				// One parser is shared across feeds. Its idx is set and its items are cleared before
				// each parse, and its items are cleared again after being copied.
				googleHandler.idx = m_FeedsList.get(x).idx;
				googleHandler.newsItems.clear();
				if(getGoogleFeedData(link, googleHandler)){
					feedItemListAll.addAll(googleHandler.newsItems);
					googleHandler.newsItems.clear();
				}					
			}
		}
		
		// The table is replaced only when at least one item was fetched, so a run in which every
		// feed fails keeps the old news instead of emptying it.
		if(feedItemListAll.size()>0){
			// Clear all records
			DatabaseWeatherOnline.emptyTable(m_Context, NewsInfo.NEWS_TABLE);
			// Add to database
			DatabaseWeatherOnline.insertNewRecords(
					feedItemListAll, NewsInfo.NEWS_TABLE, m_Context);				
			// Send Update Complete Message
			handler.sendEmptyMessage(1);
		}else 
			handler.sendEmptyMessage(0);
	}

	/**
	 * Fills handler.newsItems by parsing the XML at link, with the handler also receiving parse
	 * errors; SAX, URL and I/O failures are logged and return false, and the input stream is
	 * closed even when parsing throws.
	 */
	private boolean getGoogleFeedData(String link, GoogleNewsXmlParser handler){
    	// XMLReaderFactory.createXMLReader() picks its implementation from this system property,
    	// so it must be set before the reader is created.
    	System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
		XMLReader xr;
		try {
			xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);    	
			URL xmlUrl = new URL(link);
			URLConnection c = xmlUrl.openConnection();
			InputStream is = c.getInputStream();
			try {
				xr.parse(new InputSource(is));
			} finally {
				is.close();
			}
		} catch (SAXException e) {
			e.printStackTrace();
			return	false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return	false;
		} catch (IOException e) {
			e.printStackTrace();
			return	false;
		}
		return	true;			
	}

	/**
	 * Key names used to walk the feed-load JSON response.
	 */
	static final class JSONElements{
		public static String RESPONSEDATA = "responseData";
		public static String FEED = "feed";
		public static String FEEDURL = "feedUrl";
		public static String FEEDTITLE = "title";
		public static String ENTRIES = "entries";
		public static String RESPONSESTATUS = "responseStatus";
	};

	/**
	 * Key names for the feed-search JSON response; RESPONSEDATA and ENTRIES have the same values
	 * as in JSONElements, which parseSearchQueryJsonResponse depends on when it compares them.
	 */
	static final class SearchQueryJSONElements{		
		public static String RESPONSEDATA = "responseData";
		public static String QUERY = "query";
		public static String ENTRIES = "entries";
		public static String LINK = "link";
		public static String TITLE = "title";
		public static String URL = "url";
		public static String CONTENTSNIPPET = "contentSnippet";
		public static String RESPONSESTATUS = "responseStatus";
	}	

	/**
	 * Keys of each stored news item, used both when building maps from JSON and when reading rows
	 * back for the widget.
	 */
	public final static class NewsListItemNames{
		public static String TITLE = "title";
		public static String LINK = "link";
		public static String AUTHOR = "author";
		public static String PUBLISHEDDATE = "publishedDate";
		public static String CONTENTSNIPPET = "contentSnippet";
		public static String CONTENT = "content";
		public static String FEED = "feed";		
	}
}
